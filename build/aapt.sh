#!/usr/bin/env bash
# Unpacks the classes of every AAR, then makes R (app, library and extra packages) and the
# resources apk that Robolectric reads, with one call of Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-aar-classes $t/generated-sources/r
for a in $t/aars/*.aar $t/test-aars/*.aar; do
  [ -d "${a%.aar}" ] || unzip -qo "$a" -d "${a%.aar}"
done
res=(-S src/main/res)
pkgs=(com.telroren.logipol.android com.telroren.logipol.android.mobile)
for d in $t/aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/classes
  for j in "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $t/classes; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # me.dm7.barcodescanner.zxing keeps the R.java that the sources ship
  [ -n "$p" ] && [ "$p" != me.dm7.barcodescanner.zxing ] && pkgs+=("$p")
done
for d in $t/test-aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/test-aar-classes
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$extra" -F $t/app.ap_
