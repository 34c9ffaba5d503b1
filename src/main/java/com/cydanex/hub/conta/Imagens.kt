package com.cydanex.hub.conta

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.cydanex.hub.core.api.Upload
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepara a imagem escolhida para virar avatar ou capa: lê a foto, rotaciona
 * conforme o EXIF, recorta no formato certo, redimensiona e comprime até caber
 * no limite.
 */

private const val LADO_AVATAR = 512
private const val LARGURA_CAPA = 1600

/**
 * Converte a imagem escolhida num JPEG pronto pra upload, dentro do cache.
 * Roda inteiro em Dispatchers.IO. Lança IOException em mensagem legível
 * se a foto não puder ser lida ou comprimida.
 */
suspend fun prepararFoto(ctx: Context, uri: Uri, tipo: TipoFoto): File =
    withContext(Dispatchers.IO) {
        val resolver = ctx.contentResolver
        val erro = IOException("Não foi possível ler essa imagem. Escolha outra foto.")

        // 1. Só as dimensões, sem decodificar pixel nenhum.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Each decode consumes its stream, and a Uri stream can't be rewound, so the Uri is opened
        // again for the bounds, the pixels and the EXIF.
        val entrada = resolver.openInputStream(uri) ?: throw erro
        entrada.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Non-positive dimensions mean the bounds pass found no decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw erro

        // 2. Decode já reduzido (inSampleSize potência de 2).
        val alvo = if (tipo == TipoFoto.AVATAR) LADO_AVATAR else 900
        val lado = min(bounds.outWidth, bounds.outHeight)
        var amostra = 1
        // Halves while the shorter side stays at least the target. Example: 4000 with target 512
        // gives 2, then 4, and stops before 8 (500 < 512), so the decode is about 1000.
        while (lado / (amostra * 2) >= alvo) amostra *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = amostra }
        var bmp: Bitmap = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opts)
        } ?: throw erro

        // 3. Orientação EXIF (foto de celular em pé vem "deitada" no arquivo).
        val orientacao = try {
            // A null stream or unreadable EXIF falls back to normal, so the photo is kept as
            // decoded.
            resolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL // EXIF ilegível não impede o upload
        }
        val matriz = Matrix()
        when (orientacao) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matriz.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matriz.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matriz.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matriz.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matriz.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // Matrix post-operations apply in call order: rotate first, then mirror.
                matriz.postRotate(90f); matriz.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matriz.postRotate(270f); matriz.postScale(-1f, 1f)
            }
        }
        if (!matriz.isIdentity) {
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matriz, true)
        }

        // 4. Recorte central: quadrado no avatar, no máximo 16:9 na capa.
        val w = bmp.width
        val h = bmp.height
        val (cw, ch) = when (tipo) {
            TipoFoto.AVATAR -> {
                val menor = min(w, h)
                menor to menor
            }
            // The cover keeps the full width and caps the height at 16:9. Example: 1600x1200
            // becomes 1600x900, and a taller image is cut to that band.
            TipoFoto.CAPA -> w to min(h, (w * 9f / 16f).roundToInt().coerceAtLeast(1))
        }
        if (cw != w || ch != h) {
            bmp = Bitmap.createBitmap(bmp, (w - cw) / 2, (h - ch) / 2, cw, ch)
        }

        // 5. Redimensiona ao tamanho final.
        val larguraFinal = min(bmp.width, if (tipo == TipoFoto.AVATAR) LADO_AVATAR else LARGURA_CAPA)
        // Long keeps height times width from overflowing Int. Example: 2000x1125 at width 1600
        // gives a height of 900.
        val alturaFinal = (bmp.height.toLong() * larguraFinal / bmp.width).toInt().coerceAtLeast(1)
        if (larguraFinal != bmp.width) {
            bmp = Bitmap.createScaledBitmap(bmp, larguraFinal, alturaFinal, true)
        }

        // 6. Comprime em JPEG até caber no limite.
        var qualidade = 85
        var bytes: ByteArray
        // Tries quality 85, 75, 65, 55 and 45 at most, stopping at the first result within
        // tipo.maxBytes.
        do {
            val baos = ByteArrayOutputStream()
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, qualidade, baos)) {
                throw IOException("Não foi possível preparar a imagem.")
            }
            bytes = baos.toByteArray()
            qualidade -= 10
        } while (bytes.size > tipo.maxBytes && qualidade >= 45)
        if (bytes.size > tipo.maxBytes) {
            throw IOException("A imagem ficou grande demais. Escolha outra foto.")
        }

        // 7. Grava no cache com nome novo (timestamp).
        val arquivo = File(ctx.cacheDir, tipo.prefixo + System.currentTimeMillis() + ".jpg")
        arquivo.writeBytes(bytes)

        // Faxina: apaga preparações anteriores do mesmo tipo deixadas pra trás.
        ctx.cacheDir.listFiles { f ->
            f.name.startsWith(tipo.prefixo) && f != arquivo
        }?.forEach { it.delete() }

        arquivo
    }

/** O arquivo preparado, vestido de [Upload]. */
fun File.comoUpload(): Upload =
    Upload(name, "image/jpeg", length()) { FileInputStream(this) }

/** A URL local (file://) do arquivo. */
fun File.comoUrl(): String = Uri.fromFile(this).toString()
