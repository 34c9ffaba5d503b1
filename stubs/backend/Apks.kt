// Substituto do backend do Shadow Hub (stubs/backend): faz as vezes do armazenamento dos APKs
// publicados. Cada APK é um APK de verdade, mínimo (só o manifesto com o pacote e a versão),
// feito pelo aapt na primeira vez que é pedido, numa pasta temporária.
package stubs.backend

import java.io.File
import java.security.MessageDigest
import java.util.HexFormat

class Apks(val pasta: File) {
    private val feitos = HashMap<String, File>()

    @Synchronized
    fun apk(pacote: String, codigo: Long, nome: String): File = feitos.getOrPut("$pacote-$codigo") {
        val dir = File(pasta, "$pacote-$codigo").apply { mkdirs() }
        val manifesto = File(dir, "AndroidManifest.xml")
        manifesto.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pacote"
              |  android:versionCode="$codigo" android:versionName="$nome">
              |  <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34"/>
              |  <application android:label="$pacote"/>
              |</manifest>""".trimMargin(),
        )
        val apk = File(pasta, "$pacote-$codigo.apk")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifesto.path, "-I", FRAMEWORK, "-F", apk.path)
            .redirectErrorStream(true).start()
        val saida = aapt.inputStream.readBytes()
        check(aapt.waitFor() == 0) { "aapt falhou: " + String(saida) }
        apk
    }

    /** O arquivo servido em /files/{nome}, se já foi feito. */
    @Synchronized
    fun arquivo(nome: String): File? = feitos.values.find { it.name == nome }

    companion object {
        const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

        fun sha256(f: File): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(f.readBytes()))
    }
}
