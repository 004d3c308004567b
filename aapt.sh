#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:build-classpath wrote target/aars.txt.
# Unpacks every AAR, puts its classes into target/classes, builds target/resources.ap_ with aapt1,
# writes the libraries' R classes to target/generated-sources/r and Robolectric's test_config.properties.
set -euo pipefail
T=target A=target/aar G=target/generated-sources/r
rm -rf $A $G $T/pins $T/aapt-r $T/aar-pkgs.txt $T/resources.ap_
mkdir -p $A $G $T/aapt-r $T/classes $T/test-classes/com/android/tools
S=() P=()
for aar in $(tr ':' ' ' < $T/aars.txt); do          # Maven's resolution order = -S priority order
  d=$A/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes; fi; done
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  # libraries with symbols get an R class, unless one is committed in src/main/java (androidx.recyclerview)
  if [ -s "$d/R.txt" ] && [ ! -f "src/main/java/${pkg//.//}/R.java" ]; then
    P+=("$pkg"); echo "$pkg $d" >> $T/aar-pkgs.txt
  fi
done

# --- make aapt2-era library resources digestible for aapt1 with the API 29 framework ---
( cd $A
  # <macro> (material): inline every @macro/x, drop the definitions
  sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\([<"]\\)|\2\\1|g#p' */res/values/values.xml > ../macros.sed
  { grep -rlE '@macro/|<macro ' */res || true; } | xargs -r sed -i -f ../macros.sed -e '/<macro /d'
  # <id name=x/> and <dimen>30%</dimen> become <item type=..>; no format= on android: attrs in styleables;
  # android:lStar (API 31) becomes an app attr android_lStar: keeps the field
  # androidx.core.R.styleable.ColorStateListItem_android_lStar that core's code reads
  sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<dimen name="\([^"]*\)">\([^<]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' */res/values*/*.xml
  # -v30 and newer folders use framework attrs/colors that the API 29 framework-res lacks
  rm -rf */res/*-v3[0-9]* */res/*-v[4-9][0-9]*
  # aapt1 rejects @id/x when x is only made by a later file's @+id/x
  find */res -name '*.xml' ! -path '*/res/values*' -print0 | xargs -0r sed -i 's#"@id/#"@+id/#g'
)

# the API 29 framework that aapt links against has no foregroundServiceType "microphone" (API 30)
sed 's/"microphone|/"/' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
python3 pins.py   # target/pins/values: public.xml and ids.xml from the committed R.java files
ASSETS=(); if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --no-crunch -M $T/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${ASSETS[@]}" \
  -S src/main/res -S $T/pins "${S[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J $T/aapt-r -F $T/resources.ap_ 2>&1 | { grep -v '^nothing matches overlay file' || true; }

# aapt1 puts every symbol into every R: keep in each library's R only what its R.txt lists
while read -r pkg d; do
  mkdir -p "$G/${pkg//.//}"
  awk 'NR == FNR { k[$2 " " $3]; next }
       /^ *\/\*/ { c = 1 } c { if (/\*\//) c = 0; next }
       / class [a-z_]+ \{/ { t = $5 }
       /int\[\] / { s = !((t " " $5) in k) }
       s { if (/\};/) s = 0; next }
       / int [A-Za-z_0-9]+ ?=/ { split($5, a, "="); if (!((t " " a[1]) in k)) next }
       { print }' "$d/R.txt" "$T/aapt-r/${pkg//.//}/R.java" > "$G/${pkg//.//}/R.java"
done < $T/aar-pkgs.txt

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)" \
  > $T/test-classes/com/android/tools/test_config.properties
