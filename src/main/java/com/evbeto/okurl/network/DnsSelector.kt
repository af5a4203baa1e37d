/*
 * Wraps another okhttp3 Dns resolver, reordering or filtering its addresses by the chosen IPvMode
 * and logging the final list at FINE level.
 */
package com.evbeto.okurl.network

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.logging.Logger
import okhttp3.Dns

class DnsSelector(
    private val mode: IPvMode,
    private val delegate: Dns
) : Dns {
  override fun lookup(hostname: String): List<InetAddress> {
    val result = delegate.lookup(hostname)

    val selected = when (mode) {
      IPvMode.SYSTEM -> result
      // sortedBy on a Boolean places false first, and the sort is stable, so IPv6 addresses lead
      // while each family keeps the delegate's order.
      IPvMode.IPV6_FIRST -> result.sortedBy { it is Inet4Address }
      IPvMode.IPV4_FIRST -> result.sortedBy { it is Inet6Address }
      // Returns an empty list when the delegate found no address of this family.
      IPvMode.IPV6_ONLY -> result.filterIsInstance<Inet6Address>()
      IPvMode.IPV4_ONLY -> result.filterIsInstance<Inet4Address>()
    }

    logger.fine("Dns ($hostname): ${selected.joinToString(", ") { it.toString() }}")

    return selected
  }

  companion object {
    private val logger = Logger.getLogger(DnsSelector::class.java.name)
  }
}
