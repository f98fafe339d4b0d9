# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes) and links
# the resources with aapt: R.java for the app and each AAR's package, and target/app.ap_ for Robolectric.
cd target && mkdir -p aar classes generated-sources/r && res= && pkgs=
for f in aars/*.aar; do
  d=aar/$(basename $f .aar) && unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res="$res -S $d/res"
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_ --extra-packages ${pkgs#:}
