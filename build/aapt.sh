# Unpacks the AARs that Maven copied to target/aars, puts their classes on every class path,
# and compiles the app's and the libraries' resources with aapt (library R classes into target/gen).
set -e
T=target; A=$T/aar
rm -rf $A $T/gen; mkdir -p $A $T/gen $T/classes/com/android/tools
pk=(); res=()
for f in $T/aars/*.aar; do
  d=$A/$(basename $f .aar); unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  if [ -d $d/res ]; then
    find $d/res -path '*values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S $d/res); pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F $T/resources.ap_ -J $T/gen --extra-packages $(IFS=:; echo "${pk[*]}")
rm $T/gen/space/dhome/messenger/R.java
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties
