/*
 * Runs on the UI thread after ShareDownloadCallback has saved the file, sharing or opening it
 * according to the callback's flag.
 */
package app.util;

class ShareDownloadedRunnable implements Runnable {
    final ShareDownloadCallback outer;

    ShareDownloadedRunnable(ShareDownloadCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (outer.shouldShare) {
            FileUtils.shareFile(outer.context, outer.file, (outer.type != 1) ? outer.mimeType : "image/*");
        } else {
            FileUtils.openFile(outer.context, outer.file, outer.type != 1 ? outer.mimeType : "image/*");
        }
    }
}
