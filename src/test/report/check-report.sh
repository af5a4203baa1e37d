#!/usr/bin/env bash
# Checks the report page (src/main/assets/report/index.html) in headless Chromium, the way
# ViewReportFragment drives it: load the page, then run
#   window.print = function(){ customPrint.print(); };
#   window.app.rawData = <record JSON>;
# then click the Print button. Prints the rendered text; exits non-zero when the expected text
# (patient, eye, pattern, reliability, thresholds in their rows) is missing or print is not routed.
# Usage: src/test/report/check-report.sh [record.json]  (default: a 24-2 right-eye record built here)
set -euo pipefail
cd "$(dirname "$0")/../../.."
REPO=$PWD

if ! command -v chromium >/dev/null; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq chromium >/dev/null
  else
    echo "chromium is missing (as root: apt-get install -y chromium)" >&2; exit 1
  fi
fi

TMP=$(mktemp -d)
SERVER=
cleanup() { [ -n "$SERVER" ] && kill "$SERVER" 2>/dev/null; rm -rf "$TMP"; }
trap cleanup EXIT
mkdir -p "$TMP/www"
ln -s "$REPO/src/main/assets" "$TMP/www/assets"

if [ $# -ge 1 ]; then
  cp "$1" "$TMP/record.json"
else
  # A record as VisualFieldTestRecordParseObject stores it: Gson of Data(input: VisualFieldTestConfig,
  # output: VisualFieldTestResult), field names as declared. 24-2 right eye, 54 output points plus
  # the 5 non-output blind-spot points of the library's template.
  python3 - "$TMP/record.json" <<'EOF'
import json, math, sys
rows = [(21, 9), (15, 15), (9, 21), (3, 21), (-3, 21), (-9, 21), (-15, 15), (-21, 9)]
grid = [(x, y) for y, right in rows for x in range(-(27 if abs(y) == 3 else right), right + 1, 6)]
extra = [(16, -1), (17, -2), (14, -1), (18, -1), (15, 0)]
age, points, summaries = 64.5, [], []
for i, (x, y) in enumerate(grid + extra):
    bs = (x, y) in extra or (x == 15 and abs(y) == 3)
    pre = round(31.0 - 0.07 * age - 0.08 * math.hypot(x, y), 1) if i < 54 else 10.0
    c = {"index": i, "degX": float(x), "degY": float(y), "pretestInitialEstimate": pre,
         "isBlindspot": bs, "isOutput": i < 54, "side": "RIGHT", "highDbCutoff": 33.0,
         "lowDbCutoff": 0.0, "pretestStandardDeviation": 0.0}
    t = 0.0 if bs else float(round(pre + 1 - (12 if y == 15 and x < 0 else 0)))
    points.append(c)
    summaries.append({"config": c, "terminated": True, "nextTrialThreshold": t,
                      "currentThresholdEstimate": t, "outputThresholdEstimate": t,
                      "outputThresholdString": "<0" if bs else "%.0f" % t, "enabled": True, "extras": {}})
start = 1718870400000
rec = {"input": {"patient": {"uuid": "3f1c2a9e-5b7d-4e21-9c0a-7d2e8b1f4a60", "id": "MRN-20417",
                             "dobMillis": start - int(age * 365.25 * 86400000), "firstName": "Maria",
                             "middleName": "", "lastName": "Okafor", "displayName": "Maria Okafor",
                             "ageDays": age * 365.25, "ageYears": age},
                 "side": "RIGHT", "pattern": "P24D2", "testPoints": points, "strategyName": "STANDARD-2",
                 "backgroundLuminance": 10.0,
                 "display": {"vendor": "", "model": "", "screenToLensDistance": 0.0, "interLensDistance": 0.0,
                             "trayToLensDistance": 0.0, "distortionCoefficientsRed": [],
                             "distortionCoefficientsGreen": [], "distortionCoefficientsBlue": [],
                             "deviceManufacturer": "", "deviceModel": "", "deviceId": "",
                             "fixationRightActive": True, "fixationLeftActive": False},
                 "extras": {}},
       "output": {"uuid": "b8e4d0c2-1a3f-4f6b-8d9e-2c5a7b0e1f93", "isTerminated": True,
                  "falsePositiveCatch": 1, "falsePositiveTotal": 12, "falseNegativeCatch": 0,
                  "falseNegativeTotal": 10, "fixationLossCatch": 2, "fixationLossTotal": 14,
                  "durationNanos": 312000000000, "startTimestampMillis": start,
                  "stopTimestampMillis": start + 312000,
                  "thresholds": [s["currentThresholdEstimate"] for s in summaries[:54]],
                  "pointSummaries": summaries, "trials": [], "numTrials": 0}}
json.dump(rec, open(sys.argv[1], "w"), separators=(",", ":"))
EOF
fi

# The wrapper loads the page in a frame and, once it has loaded, runs the fragment's two statements
# in it, the record spliced in as a JavaScript expression; then it clicks Print and copies the
# frame's rendered text out, so that --dump-dom shows it.
{
  cat <<'EOF'
<!DOCTYPE html><html><body>
<iframe id="f" src="/assets/report/index.html" width="900" height="900"></iframe>
<pre id="out"></pre>
<script type="application/json" id="rec">
EOF
  cat "$TMP/record.json"
  cat <<'EOF'
</script>
<script>
var f = document.getElementById('f'), out = document.getElementById('out');
f.onload = function () {
  var w = f.contentWindow, printed = 'PRINT NOT ROUTED';
  try {
    w.customPrint = { print: function () { printed = 'PRINT ROUTED'; } };
    w.eval('window.print = function(){ customPrint.print(); };');
    w.eval('window.app.rawData = ' + document.getElementById('rec').textContent + ';');
    w.document.querySelector('button').click();
    out.textContent = w.document.body.innerText + '\n' + printed;
  } catch (e) {
    out.textContent = 'ERROR: ' + e;
  }
};
</script></body></html>
EOF
} > "$TMP/www/check.html"

PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$TMP/www" >/dev/null 2>&1 &
SERVER=$!
python3 - "$PORT" <<'EOF'
import sys, time, urllib.request
for _ in range(100):
    try:
        urllib.request.urlopen("http://127.0.0.1:%s/check.html" % sys.argv[1]); break
    except OSError:
        time.sleep(0.1)
EOF

chromium --headless --no-sandbox --disable-gpu --disable-quic --no-first-run \
  --disable-background-networking --disable-component-update --disable-sync \
  --user-data-dir="$TMP/profile" --virtual-time-budget=5000 \
  --dump-dom "http://127.0.0.1:$PORT/check.html" > "$TMP/dom.html" 2>"$TMP/chromium.log" || {
  cat "$TMP/chromium.log" >&2; exit 1; }

python3 - "$TMP/dom.html" "$TMP/record.json" <<'EOF'
import html, json, re, sys
dom = open(sys.argv[1]).read()
m = re.search(r'<pre id="out">(.*?)</pre>', dom, re.S)
text = html.unescape(m.group(1)) if m else ''
print(text)
rec = json.load(open(sys.argv[2]))
inp, outp = rec["input"], rec["output"]
p = inp["patient"]
expected = [" ".join(x for x in (p["firstName"], p["middleName"], p["lastName"]) if x), p["id"],
            {"RIGHT": "OD", "LEFT": "OS"}[inp["side"]],
            {"P24D2": "24-2", "P10D2": "10-2", "P30D2": "30-2", "P24D2C": "24-2C"}[inp["pattern"]],
            inp["strategyName"], "PRINT ROUTED"]
for k in ("falsePositive", "falseNegative", "fixationLoss"):
    expected.append("%d/%d" % (outp[k + "Catch"], outp[k + "Total"]))
missing = [e for e in expected if e not in text]
# Each row of output points, top to bottom, must show its thresholds left to right.
pts = [s for s in outp["pointSummaries"] if s["config"]["isOutput"]]
lines = [l.split() for l in text.splitlines()]
for y in sorted({s["config"]["degY"] for s in pts}, reverse=True):
    row = [s["outputThresholdString"] for s in sorted(pts, key=lambda s: s["config"]["degX"])
           if s["config"]["degY"] == y]
    label = "%g\u00b0" % y
    if not any(l[:1] == [label] and l[1:] == row for l in lines):
        missing.append("row %s: %s" % (label, " ".join(row)))
if missing:
    print("MISSING: " + "; ".join(missing), file=sys.stderr)
    sys.exit(1)
print("report check passed")
EOF
