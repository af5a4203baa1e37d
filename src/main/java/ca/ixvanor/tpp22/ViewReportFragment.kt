/*
 * Shows a report page in a WebView, serving the page from the app's bundled assets through an
 * intercepted https URL. Once the page finishes loading, the result JSON from the navigation
 * arguments is handed to it as window.app.rawData. The page's window.print is also replaced with a
 * call to the native "customPrint" bridge, which starts an Android print job from the WebView's
 * current content. The binding is non-null only between onCreateView and onDestroyView.
 */
package ca.ixvanor.tpp22

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewAssetLoader.AssetsPathHandler
import ca.ixvanor.tpp22.databinding.FragmentViewReportBinding
import kotlinx.coroutines.launch

class ViewReportFragment : Fragment() {

  private var _binding: FragmentViewReportBinding? = null

  // This property is only valid between onCreateView and
  // onDestroyView.
  private val binding get() = _binding!!
  /**
   * Collects every job returned by PrintManager.print in createWebPrintJob.
   */
  private val printJobs = mutableListOf<PrintJob>()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    _binding = FragmentViewReportBinding.inflate(inflater, container, false)
    binding.lifecycleOwner = viewLifecycleOwner

    val resultJsonStr = ViewReportFragmentArgs.fromBundle(requireArguments()).singleFieldResultJson

    // Set up the WebView
    val assetLoader = WebViewAssetLoader.Builder()
      .addPathHandler("/assets/", AssetsPathHandler(requireContext()))
      .build()

    binding.webView.webViewClient = object : WebViewClient() {
      override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
      ): WebResourceResponse? {
        // Returns a response built from local assets for URLs under the loader's domain and
        // /assets/ path, or null otherwise, in which case the WebView loads the request itself.
        return assetLoader.shouldInterceptRequest(request.url)
      }

      override fun onPageFinished(view: WebView, url: String) {
        // Route the page's print calls to the native print interface
        binding.webView.loadUrl("javascript:window.print = function(){ customPrint.print(); };")
        // The JSON text is inserted unquoted, so the page receives it as an object literal rather
        // than a string; doing this in onPageFinished makes it run after the page has loaded.
        binding.webView.loadUrl("javascript:window.app.rawData = $resultJsonStr;")
      }
    }

    binding.webView.settings.apply {
      // File and content access stay off; the page reaches assets only through the intercepted
      // https asset URL.
      allowFileAccessFromFileURLs = false
      allowUniversalAccessFromFileURLs = false
      allowFileAccess = false
      allowContentAccess = false
      @SuppressLint("SetJavaScriptEnabled")
      javaScriptEnabled = true
      builtInZoomControls = true
    }

    binding.webView.addJavascriptInterface(object {
      @JavascriptInterface
      fun print() {
        // JavaScript interface methods are called on a WebView background thread, so the print
        // work is launched on the fragment's lifecycle scope, which runs on the main thread.
        lifecycleScope.launch {
          createWebPrintJob(binding.webView)
        }
      }
    }, "customPrint")
    // This host is WebViewAssetLoader's default domain, so the request is intercepted and
    // report/index.html is read from the app's assets/report folder.
    binding.webView.loadUrl("https://appassets.androidplatform.net/assets/report/index.html")

    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }

  private fun createWebPrintJob(webView: WebView) {
    (activity?.getSystemService(Context.PRINT_SERVICE) as? PrintManager)?.let { printManager ->
      val jobName = getString(R.string.app_name) + " Document"

      // The adapter renders what the WebView currently shows, including the injected data.
      val printAdapter = webView.createPrintDocumentAdapter(jobName)

      val printJob = printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())

      printJobs.add(printJob)
    }
  }

}
