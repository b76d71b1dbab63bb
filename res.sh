#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources) with the paths of the AARs it resolved:
# unpacks each AAR under target/aar, puts its classes into target/classes, links the app's
# and the AARs' resources with Debian's aapt into target/res.apk and compiles the AARs' R classes.
# The app's own R stays the hand-kept src/main/java/com/valrarix/callback/R.java.
set -e
T=target
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes
res=() pkgs=()
for aar in "$@"; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt v1 takes no <id name=".."/> in values: the same id as an item
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt p -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -F $T/res.apk -J $T/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $T/gen/com/valrarix/callback/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
