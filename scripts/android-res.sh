#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (v1): R for com.lanlera.screenshot and one R per
# library package, plus the resource apk that Robolectric loads (test_config.properties).
set -euo pipefail
base=$(cd "${1:-.}" && pwd); build=${2:-$base/target}
aar=$build/aar gen=$build/generated-sources/r apk=$build/app-resources.ap_
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for t in aapt unzip; do command -v $t >/dev/null || { echo "missing $t: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$fw" ] || { echo "missing $fw: apt-get install -y android-framework-res" >&2; exit 1; }
explode() {  # $1 = folder of *.aar, $2 = class output folder
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}; rm -rf "$d" && unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
explode "$aar" "$build/classes"; explode "$build/aar-test" "$build/test-classes"
rm -rf "$gen" && mkdir -p "$gen"
res=(); [ -d "$base/src/main/res" ] && res+=(-S "$base/src/main/res")
for d in "$aar"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"[[:space:]]*/>#<attr name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# The API-29 framework-res knows only mediaProjection of the service types the manifest names
# (microphone and camera came in API 30, shortService in 34): aapt reads a copy without the newer ones.
manifest=$build/aapt/AndroidManifest.xml; mkdir -p "$(dirname "$manifest")"
sed -E 's/\|(shortService|microphone|camera)//g' "$base/src/main/AndroidManifest.xml" > "$manifest"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" \
  "${res[@]}" "${assets[@]}" -I "$fw" -J "$gen" --output-text-symbols "$build" -F "$apk"
for d in "$aar"/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  out="$gen/${pkg//.//}/R.java"; [ -f "$out" ] && continue; mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    { k = $2 " " $3; if (!(k in val) || seen[k]++) next
      body[$2] = body[$2] "    public static " ($1 == "int[]" ? "final int[] " : "final int ") $3 " = " val[k] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]; print "}" }' \
    "$build/R.txt" "$d/R.txt" > "$out"
done
