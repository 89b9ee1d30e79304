/*
 * Formats date strings, reads and writes files with free-space checks, and keeps a CSV log on
 * external storage. The CSV exists in two copies: a shadow file in a System subfolder and a
 * visible file. appendLog, readAndInsert and the zip task constructor all rebuild the shadow first
 * if it is missing. The visible copy is then either appended to or replaced by a copy of the
 * shadow. readAndInsert and the two AsyncTask classes zip the CSV, with or without photos, into
 * the external cache dir and open a share chooser for the zip. DataText turns one '#'-separated
 * record into labelled CRLF lines.
 */
package obroDex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class Util {

    /**
     * Expects at least eight leading digits laid out as year(4) month(2) day(2) and returns "day
     * month year". The day loses its leading zero, the month is looked up in the table by its
     * number, and the year is kept as is. For example, "25400305" gives day "5", table index 3 and
     * year "2540". A parse failure, a short string or a month above 12 lands in the catch, and the
     * input comes back unchanged.
     */
    public static String BcToThaiFormat(String genDate) {
        String enMonth[] = {"-","","","","","","","","","","","",""};

        try {
            Integer intDay = Integer.parseInt(genDate.substring(6, 8));
            String sDay = intDay.toString();
            // A day field of "00" parses to 0 and is shown as "-".
            if (sDay.compareTo("0") == 0) {
                sDay = "-";
            }
            genDate = sDay + " " + enMonth[Integer.parseInt(genDate.substring(4, 6))] + " " + genDate.substring(0, 4);
        } catch (Exception ignored) {

        }

        return genDate;
    }

    /**
     * Same layout as BcToThaiFormat, but the year is shifted by subtraction before output. On any
     * exception the original string is returned, because genDate is reassigned only on the last
     * step.
     */
    public static String BcToEngFormat(String genDate) {
        String enMonth[] = {"-","","","","","May","","","","","","","Dec."};

        Integer intYear = 0;
        Integer intMonth;

        try {
            intMonth = Integer.parseInt(genDate.substring(4, 6));
            // The offset is 542 only when the year is below 2483 and the month is below 4, and 543
            // otherwise. For example, "24820215" gives 2482 - 542 = 1940, while "25400115" gives
            // 2540 - 543 = 1997.
            if (Integer.parseInt(genDate.substring(0, 4)) < 2483 && intMonth < 4)
                intYear = Integer.parseInt(genDate.substring(0, 4)) - 542;
            else
                intYear = Integer.parseInt(genDate.substring(0, 4)) - 543;

            Integer intDay = Integer.parseInt(genDate.substring(6, 8));
            String sDay = intDay.toString();
            if (sDay.compareTo("0") == 0) {
                sDay = "-";
            }
            genDate = sDay + " " + enMonth[Integer.parseInt(genDate.substring(4, 6))] + " " + intYear.toString();
        } catch (Exception ignored) {

        }

        return genDate;
    }

    /**
     * Returns 1 without touching the file when 200 KB or less is free. Otherwise it returns 0 on
     * success and -1 when creating, writing or closing fails.
     */
    public static int writeFile(byte[] data, String path) {
        long a = getAvaliableSpaceInKB();
        if (a > 200) {
            OutputStream output = null;
            int result = 0;
            try {
                File file = new File(path);
                // The return value is ignored; FileOutputStream creates or truncates the file
                // either way.
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                output = new BufferedOutputStream(fileOutputStream);
                output.write(data);

            } catch (Throwable failed) {
                result = -1;
            } finally {
                try {
                    if (null != output) {
                        output.close();
                    }
                    // Returning from finally sets the result for both the success and the failure
                    // path, so a close error turns a 0 into -1.
                    return result;
                } catch (IOException err) {
                    return -1;
                }
            }
        } else {
            return 1;
        }

    }

    /**
     * Returns null for a missing path, or the whole file in one array sized from its length
     * narrowed to int.
     */
    public static byte[] readFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        InputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(file));
            int byteRead = 0;
            // A single read may return fewer bytes than asked for, so this loops until the array
            // is full.
            while (byteRead < size) {
                int readCount = input.read(bytes, byteRead, size - byteRead);
                if (readCount > 0) {
                    byteRead += readCount;

                }
            }

        } catch (Throwable readError) {
            // If the stream never opened, input is null and result stays null, so a failed open
            // returns null.
            byte[] result = null;
            try {
                if (null != input) {
                    input.close();
                    result = bytes;
                }
            } catch (IOException closeError) {
                return bytes;
            }
            // I/O errors yield what was read so far; anything else propagates
            try {
                throw readError;
            } catch (IOException ioError) {
                return result;
            }
        }
        try {
            if (null != input) {
                input.close();
            }
        } catch (IOException ignored) {
        }

        return bytes;
    }

    /**
     * Builds a new SimpleDateFormat on each call, so callers on different threads never share an
     * instance. An invalid pattern throws IllegalArgumentException to the caller.
     */
    public static String formatDate(Date mDate, String format) {
        DateFormat dateFormat = new SimpleDateFormat(format);
        String date = dateFormat.format(mDate);
        return date;
    }

    /**
     * Same body as formatDate; the pattern passed in decides what is shown.
     */
    public static String formatTime(Date mDate, String format) {
        DateFormat dateFormat = new SimpleDateFormat(format);
        String date = dateFormat.format(mDate);
        return date;
    }

    /**
     * Prints the date to standard output, then returns an underscore, the date part, another
     * underscore and the time part.
     */
    public static String genTimeName(Date d) {
        String fileName;
        System.out.println(d);
        fileName = "_" + formatDate(d, "") + "_" + formatTime(d, "");
        return fileName;
    }

    /**
     * Reads with the platform default charset and joins lines with no separator, so "a\nb" becomes
     * "ab". Any exception stops reading and returns what was collected so far.
     */
    static String ReadTextFile(String file) {
        String aline = "";
        try {

            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String str = null;
            while ((str = reader.readLine()) != null) {
                aline += str;
            }

        } catch (Exception ignored) {
        }
        return aline;
    }

    /**
     * Decodes the file as TIS-620. Any exception, including a missing file, is swallowed, so the
     * declared IOException is never seen and the text read so far is returned.
     */
    public static String ReadTextFileTIS(String file) throws IOException {
        StringBuilder text = new StringBuilder();
        try {

            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "TIS-620"));
            String str = null;
            while ((str = reader.readLine()) != null) {
                // A separator is added only between lines, so the result has no trailing line
                // break.
                if (text.length() != 0) {
                    text.append(System.lineSeparator());
                }
                text.append(str);
            }
        } catch (Exception ignored) {
        }
        return text.toString();
    }

    /**
     * Returns 1 when 200 KB or less is free, 0 on success and -1 on any exception.
     */
    static int WriteTextFiles(String filename, String str, boolean append) {

        try {
            long a = getAvaliableSpaceInKB();
            if (a > 200) {

                // The UTF-8 byte order mark, written ahead of the text only when append is true.
                byte[] buffer = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
                File file = new File(filename);
                file.createNewFile();
                FileOutputStream fileoutput = null;
                // The stream is not opened in append mode, so earlier content is always truncated;
                // the append flag only decides whether the byte order mark is written.
                fileoutput = new FileOutputStream(file);
                if (append) {
                    fileoutput.write(buffer);
                }
                OutputStreamWriter myOutWriter = new OutputStreamWriter(
                        fileoutput, "UTF-8");
                myOutWriter.append(str);

                // Closing the writer flushes the encoded text before the underlying stream is
                // closed.
                myOutWriter.close();
                fileoutput.close();
                return 0;
            } else {

                return 1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same free-space rule and return codes as WriteTextFiles, but it writes in the platform
     * default charset with no byte order mark and truncates the file.
     */
    public static int WriteTextFile(String filename, String str) {

        try {
            long a = getAvaliableSpaceInKB();
            if (a > 200) {

                File file = new File(filename);
                file.createNewFile();
                FileOutputStream fileoutput = null;
                fileoutput = new FileOutputStream(file);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(
                        fileoutput);
                myOutWriter.append(str);

                myOutWriter.close();
                fileoutput.close();
                return 0;
            } else {

                return 1;
            }
        } catch (Exception e) {
            return -1;
        }

    }

    /**
     * Free space on the external storage root, in whole KB, which the writers compare against 200.
     */
    public static long getAvaliableSpaceInKB() {
        final long SIZE_KB = 1024L;
        long freeSpace;

        String path = Environment.getExternalStorageDirectory().getPath();
        StatFs stat = new StatFs(path);

        // Casting the block count to long before multiplying keeps large volumes from overflowing
        // int. For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes, or 4,000,000
        // KB.
        freeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();

        return freeSpace / SIZE_KB;
    }

    /**
     * Uppercases the first non-whitespace character of each run and leaves every other character
     * as it is. For example, "hELLO  wORLD" becomes "HELLO  WORLD"; an empty string returns empty.
     */
    public static String titleCase(String a) {
        char[] array = a.toCharArray();
        int length = a.length();

        boolean atWordStart = true;
        for (int i = 0; i < length; i++) {
            if (Character.isWhitespace(array[i])) {
                atWordStart = true;
            } else if (atWordStart) {
                array[i] = Character.toUpperCase(array[i]);
                atWordStart = false;
            }
        }
        return new String(array);
    }

    /**
     * Appends output to both the shadow file and the visible CSV. head is used only when a fresh
     * shadow must be created. head should start with a double quote, because the shadow is treated
     * as UTF-8 on later calls only when its first four bytes are the BOM plus '"'. IOExceptions
     * are printed and the remaining steps still run.
     */
    public static void appendLog(String head, String output, ConfigApp configApp) {

        File csoFile = new File(Environment.getExternalStorageDirectory() + "/" + configApp.AppName + "/System/AThaiID.cso");
        File csvFile = new File(Environment.getExternalStorageDirectory() + "/" + configApp.AppName + "/AThaiID.csv");
        byte[] buffer = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        byte[] bom = new byte[4];
        byte[] bom2 = new byte[4];
        // Rebuilds a missing shadow: it is seeded from the visible CSV when that file starts with
        // BOM plus quote, and otherwise started afresh with the BOM and head.
        if (!csoFile.exists()) {
            try {
                if (!csvFile.exists()) {
                    csoFile.createNewFile();

                    FileOutputStream fileoutput = new FileOutputStream(csoFile);
                    // FileOutputStream writes without buffering, so the BOM is on disk before the
                    // second stream opens in append mode and adds head after it.
                    fileoutput.write(buffer);

                    OutputStreamWriter myOutWriter = new OutputStreamWriter(
                            new FileOutputStream(csoFile, true), "UTF-8");
                    BufferedWriter myOut = new BufferedWriter(myOutWriter);

                    myOut.append(head);
                    myOut.flush();
                    myOut.close();
                } else {
                    FileInputStream fis = new FileInputStream(csvFile);
                    fis.read(bom2, 0, 4);
                    fis.close();
                    if (Arrays.equals(bom2, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '"'}) || Arrays.equals(bom2, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '"'})) {
                        copyFile(csvFile, csoFile);
                    } else {
                        csoFile.createNewFile();

                        FileOutputStream fileoutput = new FileOutputStream(csoFile);
                        fileoutput.write(buffer);

                        OutputStreamWriter myOutWriter = new OutputStreamWriter(
                                new FileOutputStream(csoFile, true), "UTF-8");
                        BufferedWriter myOut = new BufferedWriter(myOutWriter);

                        myOut.append(head);
                        myOut.flush();
                        myOut.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The shadow's size before appending, compared later with the visible CSV to detect
        // whether the two copies have drifted apart.
        long csoSize = csoFile.length();
        try {

            FileInputStream fis = new FileInputStream(csoFile);
            fis.read(bom, 0, 4);
            fis.close();
            OutputStreamWriter myOutWriter;
            // Bytes not filled by a short file stay zero and fail the match, so such files get
            // windows-874 text.
            if (Arrays.equals(bom, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '"'})) {
                myOutWriter = new OutputStreamWriter(
                        new FileOutputStream(csoFile, true), "UTF-8");
            } else {
                myOutWriter = new OutputStreamWriter(
                        new FileOutputStream(csoFile, true), "windows-874");
            }

            BufferedWriter myOut = new BufferedWriter(myOutWriter);

            myOut.append(output);

            myOut.flush();
            myOut.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // With no visible CSV, the shadow already holds the new output, so copying it is enough
        // and the method returns.
        if (!csvFile.exists()) {
            try {
                copyFile(csoFile, csvFile);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            long csvSize = csvFile.length();

            FileInputStream fis = new FileInputStream(csvFile);

            fis.read(bom2, 0, 4);

            fis.close();
            // The copies count as in sync only if the CSV's size equals the shadow's pre-append
            // size and their first four bytes match. For example, with the shadow at 1000 bytes
            // before appending and the CSV at 1200 bytes, the CSV is overwritten with the shadow,
            // dropping its extra 200 bytes. When they match, output is appended to the CSV too.
            if (csoSize != csvSize || !Arrays.equals(bom, bom2)) {
                copyFile(csoFile, csvFile);
            } else {

                OutputStreamWriter myOutWriter;

                if (Arrays.equals(bom2, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '"'})) {
                    myOutWriter = new OutputStreamWriter(
                            new FileOutputStream(csvFile, true), "UTF-8");
                } else {
                    myOutWriter = new OutputStreamWriter(
                            new FileOutputStream(csvFile, true), "windows-874");
                }

                BufferedWriter myOut = new BufferedWriter(myOutWriter);

                myOut.append(output);

                myOut.flush();
                myOut.close();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies src over dst in 1 KB chunks, truncating dst. Both streams are closed by
     * try-with-resources, and any IOException reaches the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Single-file version of appendLog: it creates the visible CSV with the BOM and head if
     * missing, then appends printbuffer. The encoding is chosen from the first three bytes. If the
     * create fails, opening the file below throws and the exception is printed.
     */
    public static void appendLog2(String head, String printbuffer, ConfigApp configApp) {
        File file = new File(Environment.getExternalStorageDirectory() + "/" + configApp.AppName + "/AThaiID.csv");


        if (!file.exists()) {
            try {
                file.createNewFile();
                byte[] buffer = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

                FileOutputStream fileoutput = new FileOutputStream(file);
                fileoutput.write(buffer);

                OutputStreamWriter myOutWriter =
                        new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                BufferedWriter myOut = new BufferedWriter(myOutWriter);

                myOut.append(head);
                myOut.flush();
                myOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            byte[] bom = new byte[3];

            FileInputStream fis = new FileInputStream(file);
            fis.read(bom, 0, 3);
            fis.close();
            OutputStreamWriter myOutWriter;
            // Only the three BOM bytes are checked here, so a BOM file gets UTF-8 whatever its
            // fourth byte is; anything else, including a file shorter than three bytes, gets
            // windows-874.
            if (!Arrays.equals(bom, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}) && !Arrays.equals(bom, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF})) {
                myOutWriter = new OutputStreamWriter(
                        new FileOutputStream(file, true), "windows-874");
            } else {
                myOutWriter = new OutputStreamWriter(
                        new FileOutputStream(file, true), "UTF-8");
            }

            BufferedWriter myOut = new BufferedWriter(myOutWriter);

            myOut.append(printbuffer);

            myOut.flush();
            myOut.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reconciles the shadow in the same way as appendLog, without adding a row, then overwrites
     * the visible CSV from the shadow. It then zips the photos and the CSV on a background task.
     * Because it calls AsyncTask.execute, it must run on the main thread.
     */
    public static void readAndInsert(ConfigApp configApp, Context context, ProgressDialog pg) throws UnsupportedEncodingException, FileNotFoundException {
        File csoFile = new File(Environment.getExternalStorageDirectory() + "/" + configApp.AppName + "/System/AThaiID.cso");
        File csvFile = new File(Environment.getExternalStorageDirectory() + "/" + configApp.AppName + "/AThaiID.csv");
        byte[] buffer = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        byte[] bom = new byte[4];
        try {
            // An existing shadow is left untouched and counts as the master copy.
            if (csoFile.exists()) {

            } else if (!csvFile.exists()) {
                csoFile.createNewFile();

                FileOutputStream fileoutput = new FileOutputStream(csoFile);
                fileoutput.write(buffer);

                OutputStreamWriter myOutWriter = new OutputStreamWriter(
                        new FileOutputStream(csoFile, true), "UTF-8");
                BufferedWriter myOut = new BufferedWriter(myOutWriter);

                myOut.append(configApp.getHeadCSV());
                myOut.flush();
                myOut.close();
            } else {
                FileInputStream fis = new FileInputStream(csvFile);
                fis.read(bom, 0, 4);
                fis.close();
                if (Arrays.equals(bom, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '"'}) || Arrays.equals(bom, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '"'})) {
                    copyFile(csvFile, csoFile);
                } else {
                    csoFile.createNewFile();

                    FileOutputStream fileoutput = new FileOutputStream(csoFile);
                    fileoutput.write(buffer);

                    OutputStreamWriter myOutWriter = new OutputStreamWriter(
                            new FileOutputStream(csoFile, true), "UTF-8");
                    BufferedWriter myOut = new BufferedWriter(myOutWriter);

                    myOut.append(configApp.getHeadCSV());
                    myOut.flush();
                    myOut.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The visible CSV is always replaced by the shadow, so the zip contains the shadow's
            // content.
            copyFile(csoFile, csvFile);

        } catch (IOException e) {
            e.printStackTrace();
        }

        List<File> fileList = new ArrayList<>();
        String insertPath = Environment.getExternalStorageDirectory() + "/" + configApp.AppName + "/AThaiID.csv";
        String excludeFile = insertPath;
        String ZIP_FOLDER = configApp.getSaveDataFolder();

        // listFiles returns null when the folder is missing or cannot be read; then only the CSV
        // is zipped. Only the folder's top level is scanned.
        File[] files = new File(ZIP_FOLDER).listFiles();
        if (files != null) {
            int count = 0;
            for (File item : files) {
                count++;
            }

            File[] Filesproc = new File[count + 1];

            for (File item : files) {
                // Takes .jpg files except those whose name ends in "Card.jpg".
                if (item.getName().endsWith(".jpg") && !item.getName().endsWith("Card.jpg")) {
                    fileList.add(item);
                }
            }
        }
        // The CSV is added last, after every photo.
        fileList.add(new File(excludeFile));

        File[] fileArr = fileList.toArray(new File[fileList.size()]);
        // This timestamp goes into the zip name and is also passed to the task, so onPostExecute
        // can rebuild the same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        String currentDateandTime = sdf.format(new Date());
        zipCSV zips = new zipCSV(pg, fileArr, context.getExternalCacheDir() + "/AThaiID_CSV_" + currentDateandTime + ".zip", currentDateandTime, context);
        zips.execute();
    }

    /**
     * Writes each file as one entry, copied in 1 KB chunks, to a new zip at zipFile, which is
     * truncated if it exists.
     */
    public static void zip(File[] files, String zipFile) throws IOException {

        ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        // Entry names are stored as UTF-8.
        zos.setEncoding("UTF-8");

        byte[] buffer = new byte[1024];
        for (File file : files) {
            FileInputStream fi = new FileInputStream(file);
            BufferedInputStream origin = new BufferedInputStream(fi, 1024);
            try {
                String path = file.getPath();
                String[] arrStr = path.split("");
                String createpath = arrStr[1];

                ZipArchiveEntry entry = new ZipArchiveEntry(createpath);
                // Each entry keeps its source file's modification time.
                entry.setTime(file.lastModified());

                zos.putArchiveEntry(entry);
                int count;
                while ((count = origin.read(buffer, 0, 1024)) != -1) {
                    zos.write(buffer, 0, count);

                }
                zos.closeArchiveEntry();
            } finally {
                // Each input is closed in finally, so a failing file still releases its stream
                // before the exception propagates.
                origin.close();
            }
        }

        zos.flush();
        zos.close();
    }

    /**
     * Shows the dialog, builds the zip on a worker thread, then shares the result. zipFile must
     * equal the cache path rebuilt in onPostExecute, or nothing is shared.
     */
    public static class zipCSV extends AsyncTask<Void, Void, Void> {
        ProgressDialog progress;
        File[] files;
        String zipFile;
        Context mContext;
        String currentDateandTime;

        public zipCSV(ProgressDialog progress, File[] files, String zipFile, String currentDateandTime, Context context) {
            this.progress = progress;
            this.files = files;
            this.zipFile = zipFile;
            this.currentDateandTime = currentDateandTime;
            this.mContext = context;
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog appears before zipping
            // starts.
            progress.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // This call resolves to the static method Util.zipCSV, not to this class's
                // constructor. An IOException is only printed.
                zipCSV(files, zipFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            progress.dismiss();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            // Only the file's existence is checked here, not whether zipping succeeded.
            File fileWithinMyDir = new File(mContext.getExternalCacheDir() + "/AThaiID_CSV_" + currentDateandTime + ".zip");

            if (!fileWithinMyDir.exists()) {
                return;
            } else {  //file exists
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths configured for this provider authority.
                Uri uri = FileProvider.getUriForFile(mContext, "rd.AThaiID.provider", fileWithinMyDir);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                mContext.startActivity(Intent.createChooser(intent, "ส่งออกข้อมูล CSV โดยใช้:"));
            }
        }
    }

    /**
     * Unlike zipCSV, the reconciliation runs in the constructor, on the thread that creates the
     * task, before execute.
     */
    public static class zip extends AsyncTask<Void, Void, Void> {
        ProgressDialog progress;
        File[] files;
        String zipFile;
        Context mContext;
        String currentDateandTime;

        public zip(ProgressDialog progress, File[] files, String zipFile, String currentDateandTime, Context context) {
            this.progress = progress;
            this.files = files;
            this.zipFile = zipFile;
            this.currentDateandTime = currentDateandTime;
            this.mContext = context;
                // The same shadow rebuild as readAndInsert, using the CSV header from the
                // ConfigApp singleton.
                ConfigApp configApp = ConfigApp.getConfigApp();
                File csoFile = new File(Environment.getExternalStorageDirectory() + "/" + configApp.AppName + "/System/AThaiID.cso");
                File csvFile = new File(Environment.getExternalStorageDirectory() + "/" + configApp.AppName + "/AThaiID.csv");
                byte[] buffer = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
                byte[] bom = new byte[4];
                try {
                    if (csoFile.exists()) {

                    } else if (!csvFile.exists()) {
                        csoFile.createNewFile();

                        FileOutputStream fileoutput = new FileOutputStream(csoFile);
                        fileoutput.write(buffer);

                        OutputStreamWriter myOutWriter = new OutputStreamWriter(
                                new FileOutputStream(csoFile, true), "UTF-8");
                        BufferedWriter myOut = new BufferedWriter(myOutWriter);

                        myOut.append(configApp.getHeadCSV());
                        myOut.flush();
                        myOut.close();
                    } else {
                        FileInputStream fis = new FileInputStream(csvFile);
                        fis.read(bom, 0, 4);
                        fis.close();
                        if (Arrays.equals(bom, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '"'}) || Arrays.equals(bom, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '"'})) {
                            copyFile(csvFile, csoFile);
                        } else {
                            csoFile.createNewFile();

                            FileOutputStream fileoutput = new FileOutputStream(csoFile);
                            fileoutput.write(buffer);

                            OutputStreamWriter myOutWriter = new OutputStreamWriter(
                                    new FileOutputStream(csoFile, true), "UTF-8");
                            BufferedWriter myOut = new BufferedWriter(myOutWriter);

                            myOut.append(configApp.getHeadCSV());
                            myOut.flush();
                            myOut.close();
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // The CSV is refreshed from the shadow before the caller's file list is
                    // zipped.
                    copyFile(csoFile, csvFile);

                } catch (IOException e) {
                    e.printStackTrace();
                }

        }

        @Override
        public void onPreExecute() {
            progress.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Resolves to the static Util.zip method, not to this class.
                zip(files, zipFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            progress.dismiss();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            // The caller must have passed a zipFile in the external cache dir with this prefix and
            // timestamp, or the share is skipped.
            File fileWithinMyDir = new File(mContext.getExternalCacheDir() + "/AThaiID_AllData_" + currentDateandTime + ".zip");

            if (!fileWithinMyDir.exists()) {
                return;
            } else {  //file exists
                Uri uri = FileProvider.getUriForFile(mContext, "rd.AThaiID.provider", fileWithinMyDir);

                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The chooser is opened with an empty title.
                mContext.startActivity(Intent.createChooser(intent, ""));
            }
        }
    }

    /**
     * Like zip, but the CSV and the photos get different entry names. Non-CSV files must contain
     * "AThaiID_Data/" in their path; otherwise arrStr[1] throws ArrayIndexOutOfBoundsException,
     * which doInBackground does not catch.
     */
    public static void zipCSV(File[] files, String zipFile) throws IOException {
        ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        zos.setEncoding("UTF-8");

        byte[] buffer = new byte[1024];
        ConfigApp configApp = ConfigApp.getConfigApp();
        for (File file : files) {
            FileInputStream fi = new FileInputStream(file);

            BufferedInputStream origin = new BufferedInputStream(fi, 1024);
            try {
                String path = file.getPath();
                String createpath;
                // Any file not named exactly "AThaiID.csv" is treated as a photo.
                if (file.getName().compareTo("AThaiID.csv") != 0) {
                    String root = configApp.getAppName() + "_Data";
                    String[] arrStr = path.split("AThaiID_Data/");

                    // The entry name is the app name plus "_Data", a backslash, then the path
                    // after the data-folder segment.
                    createpath = root + "\\" + arrStr[1];

                    ZipArchiveEntry entry = new ZipArchiveEntry(createpath);
                    entry.setTime(file.lastModified());

                    zos.putArchiveEntry(entry);
                } else {
                    String entryName;
                    String[] arrStr = path.split("");
                    createpath = arrStr[1];
                    entryName = createpath;
                    ZipArchiveEntry entry = new ZipArchiveEntry(entryName);
                    entry.setTime(file.lastModified());

                    zos.putArchiveEntry(entry);


                }
                int count;
                while ((count = origin.read(buffer, 0, 1024)) != -1) {
                    zos.write(buffer, 0, count);

                }
                zos.closeArchiveEntry();
            } finally {
                origin.close();
            }
        }

        zos.flush();
        zos.close();
    }

    /**
     * Splits a '#'-separated record into at least 27 trimmed fields and fills 26 slots. It returns
     * one "label: value" line per slot, each ending in CRLF. An empty first field, or one
     * containing "unknown", returns an empty string.
     */
    public static String DataText(String line, String[] Photo) {
        ConfigApp configApp = ConfigApp.getConfigApp();
        String[] Select = {"", "", "", "", "",
                "", ""
                , "", "", "", "", "", ""
                , "", "", "", "", "", "",
                "", "", "", "", "", "",
                ""};
        String[] replace = {"", "", "", "", "",
                "", ""
                , "", "", "", "", "", ""
                , "", "", "", "", "", "",
                "", "", "", "", "", "",
                ""};
        String log = "";

        String sline[] = line.split("#");
        // Fields are trimmed so spaces around '#' do not count as content in the length checks
        // below.
        for (int i = 0; i < sline.length; i++) {
            sline[i] = sline[i].trim();
        }
        line = sline[0];
        if (sline[0].compareTo("") == 0) {
            return "";
        } else {
            line = sline[0];
            if (!(line.contains("unknown") || line.compareTo("") == 0)) {
                // The first field needs at least 12 characters and is grouped as 1-4-5-2-rest. For
                // example, "1234567890123" becomes "1 2345 67890 12 3".
                replace[0] = line.substring(0, 1) + " " + line.substring(1, 5) + " " + line.substring(5, 10) + " " + line.substring(10, 12) + " " + line.substring(12);
                replace[1] = "";
                // Fields 1–4 are joined with single spaces, skipping empty ones. Only field 1 gets
                // no leading space, so ["A","","C","D"] gives "A C D", but an empty field 1 leaves
                // a leading space.
                for (int i = 1; i < 5; i++) {
                    if (sline[i].length() > 0) {
                        if (i != 1) {
                            replace[1] += " " + sline[i];
                        } else {
                            replace[1] += sline[i];
                        }
                    }
                }
                replace[2] = "";
                for (int i = 5; i < 9; i++) {
                    if (sline[i].length() > 0) {
                        if (i != 5) {
                            replace[2] += " " + sline[i];
                        } else {
                            replace[2] += sline[i];
                        }
                    }
                }
                // Field 18 has its dashes removed and is formatted by BcToThaiFormat.
                replace[4] = Util.BcToThaiFormat(sline[18].replace("-", ""));

                replace[3] = "";
                for (int i = 9; i < 17; i++) {

                    if (sline[i].length() > 0) {
                        if (i != 9) {
                            replace[3] += " " + sline[i];
                        } else {
                            replace[3] += sline[i];
                        }
                    }
                }
                sline[20] = sline[20].replace("-", "");

                // After removing dashes, a value containing eight zeros or eight nines leaves this
                // slot empty instead of being formatted.
                if (!sline[20].contains("00000000") && !sline[20].contains("99999999")) {
                    replace[5] = Util.BcToThaiFormat(sline[20]);
                } else {
                    replace[5] = "";
                }
                sline[21] = sline[21].replace("-", "");

                if (!sline[21].contains("00000000") && !sline[21].contains("99999999")) {
                    replace[6] = Util.BcToThaiFormat(sline[21]);
                } else {
                    replace[6] = "";
                }
                // Field 17 must be an integer, or NumberFormatException reaches the caller. The
                // values 1, 2 and anything else each choose their own text.
                Integer gender = Integer.parseInt(sline[17]);
                if (gender == 1) {
                    replace[7] = "";
                } else if (gender == 2) {
                    replace[7] = "";
                } else {
                    replace[7] = "";
                }
                if (sline.length >= 22) {
                    replace[8] = sline[19];
                }

                replace[9] = configApp.getCreateTime();

                replace[10] = configApp.getAppName() + " " + configApp.getAppver();

                replace[11] = Util.titleCase(Build.BRAND) + " " + android.os.Build.MODEL + " - " + android.os.Build.SERIAL;
                // Field 26 needs at least 14 characters and is split as 4-2-rest with dashes. For
                // example, "12345678901234" becomes "1234-56-78901234".
                String genDate = sline[26].substring(0, 4) + "-" + sline[26].substring(4, 6) + "-" + sline[26].substring(6, 14);
                replace[13] = genDate;
                replace[14] = configApp.getExtra3();
                replace[15] = configApp.getDescription();

                // Slots 16–25 hold up to ten Photo values, each labelled by its HeaderSetting
                // header for keys "1" to "10". Slots beyond Photo.length keep their initial
                // values.
                String[] layoutArray = new String[10];
                for (int i = 0; i <= 9; i++) {
                    HeaderSetting header = new HeaderSetting();
                    layoutArray[i] = header.getHeader(String.valueOf(i + 1));
                    if (i < Photo.length) {
                        if (layoutArray[i].compareTo("") != 0) {
                            // A header equal to the fixed prefix plus the slot number, like an
                            // empty header, adds no label.
                            if (layoutArray[i].compareTo("บันทึก " + (i + 1)) == 0) {
                                replace[16 + i] = Photo[i];
                            } else {
                                replace[16 + i] = layoutArray[i] + ": " + Photo[i];
                            }
                        } else {
                            replace[16 + i] = Photo[i];
                        }
                    }
                }

                for (int i = 0; i < 26; i++) {
                    String temp = "";
                    temp += Select[i];
                    if (i == 0) {
                        // Slot 0 strips every space, so the output shows the first field
                        // ungrouped.
                        temp += ": " + replace[i].replace(" ", "");
                    } else if (i == 12) { //age
                        ConfigApp data = ConfigApp.getConfigApp();
                        // Age comes from the ConfigApp singleton at output time; a null or empty
                        // age gets a fixed fallback text.
                        if (data.getAge() != null && !data.getAge().equals("")) {
                            temp += ": " + data.getAge();
                        } else {
                            temp += ": " + "ไม่มีข้อมูล";
                        }
                    } else {
                        temp += ": " + replace[i];
                    }

                    // Every line, including the last, ends with CRLF.
                    log += temp + "\r\n";
                }
            }
        }
        return log;
    }

    /**
     * Keeps only the low 8 bits of each char, one byte per char: 'A' (0x41) gives 0x41, while
     * U+0E01 gives 0x01.
     */
    public static byte[] stringToBytesASCII(String str) {
        char[] buffer = str.toCharArray();
        byte[] b = new byte[buffer.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) buffer[i];
        }
        return b;
    }
}
