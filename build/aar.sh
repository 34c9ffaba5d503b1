#!/usr/bin/env bash
# Prepara as bibliotecas Android (AARs) para o Maven, que não sabe lidar com elas:
# 1. as classes de cada AAR (classes.jar e libs/*.jar) vão para target/classes (class path de compilação e testes);
# 2. o aapt do Debian gera as classes R das bibliotecas (--extra-packages) e o pacote de recursos
#    (target/shadowhub.ap_) que o Robolectric lê: primeiro os recursos do app, depois os dos AARs.
# O R do próprio app é escrito à mão em src/main/java e não é substituído.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p "$T/classes"
if [ ! -f "$T/aar-x/.pronto" ]; then
  rm -rf "$T/aar-x"
  for f in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$f" .aar)"
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    if [ -d "$d/res" ]; then
      # O aapt1 não aceita <id name="x"/> nem conhece android:lStar (API 31).
      { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d'
    fi
  done
  touch "$T/aar-x/.pronto"
fi
pacotes=()
recursos=()
for d in "$T"/aar-x/*/; do
  pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then recursos+=(-S "$d/res"); fi
done
rm -rf "$T/r-aapt" "$T/generated-sources/r"
mkdir -p "$T/r-aapt" "$T/generated-sources/r"
aapt package -f -m -J "$T/r-aapt" --non-constant-id --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" -S src/main/res "${recursos[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -F "$T/shadowhub.ap_"
(cd "$T/r-aapt" && find . -name R.java ! -path ./com/cydanex/hub/R.java -exec cp --parents {} ../generated-sources/r/ \;)
