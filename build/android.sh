#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun in generate-sources; $1 = target dir):
# unpacks the AARs that copy-dependencies put in target/aar (and target/aar-test), puts their classes on
# the class path, mends the library resources that Debian's aapt 10 cannot read, runs aapt to make R
# and the resource apk, and writes Robolectric's test_config.properties.
set -euo pipefail
T=$(realpath "$1"); B=$(pwd); U=$T/aar-unpacked; R=$T/generated-sources/r
mkdir -p "$U" "$T/classes" "$T/test-classes/com/android/tools" "$R" "$T/tmp"
stamp=$T/aar-unpacked.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar" "$T/aar-test" -newer "$stamp" -name '*.aar' | head -1)" ]; then
  rm -rf "$U"; mkdir -p "$U"
  for f in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
    n=$(basename "$f" .aar); [ -d "$U/$n" ] && continue
    out=$T/classes; [[ "$f" == */aar-test/* ]] && out=$T/test-classes
    unzip -q -o "$f" -d "$U/$n"
    for j in "$U/$n"/classes.jar "$U/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*' > /dev/null
    done
  done
  # aapt 10 reads aapt1 resources only: rewrite <id> tags and drop format= on android: attributes.
  python3 - "$U" <<'PY'
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if not (f.endswith('.xml') and '/res/values' in root):
            continue
        p = os.path.join(root, f); t = open(p, encoding='utf-8').read()
        n = re.sub(r'<id name=', '<item type="id" name=', t)
        n = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', n)
        n = re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', n)
        if n != t:
            open(p, 'w', encoding='utf-8').write(n)
PY
  touch "$stamp"
fi
ap=$T/app.ap_
if [ ! -f "$ap" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$ap" | head -1)" ] \
   || [ "$stamp" -nt "$ap" ]; then
  resdirs=(-S src/main/res); pkgs=()
  for d in "$U"/*/; do
    [ -d "$d/res" ] && resdirs+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
  # Layouts that name @id/x before any @+id/x need x declared: one generated values file for all.
  ids=$T/generated-ids/res/values; mkdir -p "$ids"
  python3 - "$ids/ids.xml" src/main/res "$U" <<'PY'
import os, re, sys
names = set()
for top in sys.argv[2:]:
    for root, _, files in os.walk(top):
        if '/layout' in root or '/menu' in root or '/xml' in root or '/values' in root:
            for f in files:
                if f.endswith('.xml'):
                    names |= set(re.findall(r'@\+?id/([A-Za-z0-9_]+)', open(os.path.join(root, f), encoding='utf-8', errors='ignore').read()))
open(sys.argv[1], 'w').write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % n for n in sorted(names)) + '</resources>\n')
PY
  resdirs+=(-S "$T/generated-ids/res")
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com\.fenlalor\.player$' | paste -sd: -)
  rm -rf "$R"; mkdir -p "$R"
  printf '%s\n' "${resdirs[@]:2}" > "$T/aapt-resdirs.txt"; echo "$extra" > "$T/aapt-extra.txt"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$R" --extra-packages "$extra" -F "$ap"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$ap
android_custom_package=com.fenlalor.player
PROPS
