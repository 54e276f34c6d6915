# Unpacks each AAR for its classes and resources, makes what aapt v1 rejects readable to it,
# then links the app's and the libraries' resources into R and resources.ap_ (ANDROID.md).
set -e
res=""
packages=""
for a in aar/*.aar; do
    unzip -qo "$a" -d "$a.d"
    if [ -f "$a.d/classes.jar" ]; then unzip -qo "$a.d/classes.jar" -d classes; fi
    if [ -d "$a.d/res" ]; then res="$res -S $a.d/res"; fi
    if [ -s "$a.d/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a.d/AndroidManifest.xml")"
    fi
done
sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/"@id\//"@+id\//g' \
    -e 's/<dimen name="\([^"]*\)">\([^<]*%\)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/g' \
    aar/*.d/res/*/*.xml
rm -rf aar/*.d/res/*-v3[1-9]
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ --extra-packages "${packages#:}"
