/*
 * Opens the file that a finished OpenDownloadCallback wrote, with that callback's context and mime
 * type, on the UI thread.
 */
package app.util;

class OpenDownloadedRunnable implements Runnable {
    final OpenDownloadCallback outer;

    OpenDownloadedRunnable(OpenDownloadCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        FileUtils.openFile(outer.context, outer.file, outer.mimeType);
    }
}
