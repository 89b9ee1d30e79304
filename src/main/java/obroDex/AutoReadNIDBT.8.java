package obroDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.widget.Toast;
import java.util.Hashtable;

public class AutoReadNIDBT implements Runnable {
    private Activity mMainActivity;
    public String mLastReadPID = "unknown";
    public ConfigApp mConfigApp;
    public ProgressDialog mReadNIDProgressBar;
    public boolean m_bDrawingNID = false;
    public boolean bgThread = false;
    public Context fileContext;
    public int count = 0;
    public String Alert;
    public long textStartTime = 0, EndTime = 0;
    public AlertDialog alertDialog;

    public class performBackgroundTask extends AsyncTask<Void, Integer, Boolean> {

        Exception error;
        int mProgress;
        String stringError = "";
        int count = 0;

        @Override
        protected void onProgressUpdate(Integer... value) {
            mReadNIDProgressBar.setProgress(value[0]);
            mProgress = value[0];
            // Every progress update starts one of these helper tasks on the thread pool. It
            // returns at once unless the new value is 30.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    final int pro = mProgress;
                    // This resets the enclosing task's count, so each new 30% stage creeps from 30
                    // again.
                    count = 0;
                    // Creep the progress bar forward while the read stays at the 30% stage
                    while (mProgress == 30 && mProgress < 100 && mProgress != 504) {
                        try {
                            Thread.sleep(400);
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mReadNIDProgressBar.setProgress(mProgress + count);
                                }
                            });
                            count++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(THREAD_POOL_EXECUTOR);
        }

        public void changeMessage(String nMsg) {
            mReadNIDProgressBar.setMessage(nMsg);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mReadNIDProgressBar.dismiss();
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The total read count is kept in read.cnt. It wraps from 999999 back to
                        // 1, so the six-digit display never overflows. For example, 42 shows as
                        // "000042".
                        int i = Integer.parseInt(Util.ReadTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt")) + 1;
                        if (i > 999999)
                            i = 1;
                        Util.WriteTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt", String.valueOf(i));
                        MainActivity act = (MainActivity)mMainActivity;
                        act.tReadCount.setText(String.format("%06d", i));
                        ((MainActivity) mMainActivity).setAddMoreVisible();
                        mConfigApp.setExtraData(null);
                    }
                });
                // A non-empty stringError here means the read succeeded but left a message. The
                // modal dialog defers AddMore until OK is pressed.
                if (stringError.compareTo("") != 0) {
                    Alert = stringError;
                    alertDialog = new AlertDialog.Builder(mMainActivity).create();
                    // Set Dialog Title
                    alertDialog.setTitle(mConfigApp.getAppName()  + " : แจ้งเตือน");

                    // Set Dialog Message
                    alertDialog.setMessage(stringError);

                    // Set Cancelable false for when the user clicks on the outside the Dialog Box then it will remain show
                    alertDialog.setCanceledOnTouchOutside(false);

                    // Set OK Button
                    alertDialog.setButton( "ตกลง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // AddMore runs only when auto add is on and the total is not "0". This
                            // is the same rule as in the no-message branch.
                            if (mConfigApp.getAutoAddMore() && mConfigApp.getTotalAdd().compareTo("0")!= 0)
                                ((MainActivity) mMainActivity).AddMore();
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    if (mConfigApp.getSound()) {
                        final ToneGenerator toneG = new ToneGenerator(4, 100);
                        Thread play = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // This tone lasts 500 ms, against 125 ms on a clean read, so
                                    // the two outcomes sound different.
                                    toneG.startTone(93, 500);
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        play.start();
                    }
                    // Cleared so the next run does not show this message again.
                    stringError = "";
                } else {
                    Alert = "";
                    if (mConfigApp.getSound()) {
                        final ToneGenerator toneG = new ToneGenerator(4, 100);
                        Thread play = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                toneG.startTone(93, 125);
                            }
                        });
                        play.start();
                    }
                    if (mConfigApp.getAutoAddMore() && mConfigApp.getTotalAdd().compareTo("0")!= 0)
                        ((MainActivity) mMainActivity).AddMore();
                }
                DoShowNIDCard(true);
                mConfigApp.setReaderMain(2);
            } else {
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 504 is published so mProgress leaves 30 and the creep loop stops.
                        publishProgress(504);
                    }
                });

                // stringError is cleared after this toast, so the check below does not toast the
                // same text twice.
                if (error != null) {
                    Toast.makeText(fileContext, stringError, Toast.LENGTH_SHORT).show();

                    if (mConfigApp.getSound()) {
                        final ToneGenerator toneG = new ToneGenerator(4, 100);
                        Thread play = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    toneG.startTone(32);
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        play.start();
                    }

                    stringError = "";
                }

                // This covers a failure without an exception that still set a message.
                if (stringError.compareTo("") != 0) {
                    Toast.makeText(fileContext, stringError, Toast.LENGTH_SHORT).show();
                    if (mConfigApp.getSound()) {
                        final ToneGenerator toneG = new ToneGenerator(4, 100);
                        Thread play = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    toneG.startTone(32);
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        play.start();
                    }
                    stringError = "";
                }
                // Marks the last read as failed. This stays until a later read overwrites it.
                mLastReadPID = "error";
                mReadNIDProgressBar.dismiss();
                DoShowNIDCard(false);

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) mMainActivity).setAge(0,0,0);
                    }
                });
            }
            // These flags are reset on both outcomes so a new read can start.
            bgThread = false;
            m_bDrawingNID = false;
            EndTime =  System.currentTimeMillis();
            // This is the elapsed time in milliseconds since textStartTime. A start of 1000 and an
            // end of 3500 gives 2500.
            long time = EndTime - textStartTime;
            ((MainActivity) mMainActivity).setTimer(time);
        }
    }
    /**
     * Typefaces are cached by asset path, so each font file is loaded once per process.
     */
    public static class Typefaces {
        private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

        public static Typeface get(Context c, String assetPath) {
            // Locks the cache so a check-then-put from another thread cannot interleave.
            synchronized (cache) {
                if (!cache.containsKey(assetPath)) {
                    try {
                        Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                        cache.put(assetPath, t);
                    } catch (Exception e) {
                        // A failed load is not cached, so a later call with the same path tries
                        // again.
                        return null;
                    }
                }
                return cache.get(assetPath);
            }
        }
    }
}
