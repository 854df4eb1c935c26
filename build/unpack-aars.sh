#!/usr/bin/env bash
# Puts every AAR's classes on the class path (target/classes) and compiles the app's resources
# together with the AARs' resources with Debian's aapt into R.java and target/resources.ap_.
set -euo pipefail
base="$1"; target="$2"; frameworkres="$3"
aars="$target/aar"; work="$target/aar-unpacked"; classes="$target/classes"
mkdir -p "$work" "$classes" "$target/generated-sources/aapt"
resdirs=(); packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$work/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    # aapt 10 does not know aapt2's <id name="x"/> shorthand
    if [ -d "$dir/res" ]; then
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" -I "$frameworkres" \
  ${extra:+--extra-packages "$extra"} -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
