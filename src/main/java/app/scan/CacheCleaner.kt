package app.scan

import java.io.File

/**
 * clearCache açıksa dosyayı yalnızca uygulama önbelleğindeyse (cacheDir veya
 * externalCacheDir) siler; dışarıdan gelen dosyaya dokunmaz.
 */
internal class CacheCleaner(
    private val clearCache: Boolean,
    private val module: TextScanModule,
    private val target: File,
) : () -> Unit {
    override fun invoke() {
        if (clearCache) {
            val ctx = module.appContext.reactContext
            // Canonical paths resolve ".." and symlinks. The separator suffix stops "cache2"
            // matching "cache". With no context, nothing is deleted.
            listOfNotNull(ctx?.cacheDir, ctx?.externalCacheDir)
                .map { it.canonicalPath }
                .any { target.canonicalPath.startsWith(it + File.separator) }
                .also { if (it) target.delete() }
        }
    }
}
