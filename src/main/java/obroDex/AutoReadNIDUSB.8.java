package obroDex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.widget.Toast;

public class AutoReadNIDUSB implements Runnable {

    private Activity mMainActivity;
    public ProgressDialog mReadNIDProgressBar;
    public String mLastReadPID="unknown";    
    public ConfigApp mConfigApp;
    
    public Context fileContext;
    public boolean m_bDrawingNID = false;
    public int count=0;
    public long textStartTime = 0, EndTime = 0;
    public String Alert;
    public AlertDialog alertDialog;
    public boolean bgThread = false;
    boolean Reading = false;
    
    public class performBackgroundTask extends AsyncTask<Void, Integer, Boolean> {

        Exception error;
        String stringError="";
        int mProgress;
        int count=0;

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mReadNIDProgressBar.setProgress(progress[0]);
            mProgress = progress[0];

            // Each progress update starts a helper on the thread pool, so its sleep loop never
            // blocks this task or the UI thread. The loop only runs for an update of exactly 30;
            // any later value ends it.
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {

                    int startProgress = mProgress;
                    // count is the enclosing task's field and is reset on every update. At 200 ms
                    // per step, two seconds at 30 shows 40 on the bar.
                    count=0;
                    // Step the bar forward while the read stays at 30 %
                    while (mProgress == 30 &&  mProgress < 100 && mProgress != 504) {
                        try {
                            Thread.sleep(200);
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mReadNIDProgressBar.setProgress(mProgress+count);
                                }
                            });
                            count++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void changeMessage(String message) {
            mReadNIDProgressBar.setMessage(message);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            
            // Cleared first so a new read is allowed whatever the result.
            Reading = false;

            if (result) {
                mReadNIDProgressBar.dismiss();                

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // read.cnt must hold a decimal integer, or parseInt throws.
                        int i = Integer.parseInt(Util.ReadTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt") ) + 1;

                        // Wraps to stay within six digits, so 999999 is followed by 1, shown as
                        // 000001.
                        if (i > 999999) {
                            i = 1;
                        }
                        Util.WriteTextFile(mConfigApp.getNIDReaderFolder() + "/read.cnt", String.valueOf(i));

                        MainActivity tmpMainActivity = (MainActivity) mMainActivity;
                        // Zero-padded to six digits: 42 shows as "000042".
                        tmpMainActivity.tReadCount.setText(String.format("%06d",i));

                    ((MainActivity)mMainActivity).setAddMoreVisible();
                    mConfigApp.setExtraData(null);
                    }
                });                

                // A successful read can still carry a message. It is shown in a dialog, and
                // AddMore waits until the user taps OK.
                if (stringError.compareTo("") != 0) {
                    Alert = stringError;
                    alertDialog = new AlertDialog.Builder(mMainActivity).create();
                    alertDialog.setTitle(mConfigApp.getAppName() + " : แจ้งเตือน");
                    alertDialog.setMessage(stringError);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton("ตกลง", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // AddMore runs only when auto add is on and the total to add is not
                            // "0".
                            if (mConfigApp.getAutoAddMore() && mConfigApp.getTotalAdd().compareTo("0") != 0) {
                                ((MainActivity)mMainActivity).AddMore();
                            }
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    if (mConfigApp.getSound()) {// sound
                        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // A 500 ms tone marks a read with a warning. A clean read gets
                                    // 125 ms of the same tone, and a failure gets tone 32.
                                    toneG.startTone(93, 500);
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }  // sound
                    // Cleared so the next read does not show this message again.
                    stringError = "";
                } else {
                    Alert="";
                    if (mConfigApp.getSound()) {// sound
                        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        new Thread(new Runnable() {
                            public void run() {
                                toneG.startTone(93, 125);
                            }
                        }).start();
                    }
                    // With no message there is no dialog to wait for, so AddMore runs at once.
                    if (mConfigApp.getAutoAddMore() && mConfigApp.getTotalAdd().compareTo("0") != 0) {
                        ((MainActivity)mMainActivity).AddMore();
                    }
                }
                DoShowNIDCard(true);
                mConfigApp.setReaderMain(1);
            } else {
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 504 is not 30, so any running creep loop stops on the failure path.
                        publishProgress(504);
                    }
                });

                if (error != null) {
                    Toast.makeText(fileContext, stringError, Toast.LENGTH_SHORT).show();
                    if (mConfigApp.getSound()) {// sound
                        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    toneG.startTone(32);
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }  // sound
                    // Clearing here makes the check below skip, so an exception's message is
                    // toasted only once.
                    stringError = "";
                }

                if (stringError.compareTo("") != 0) {
                    Toast.makeText(fileContext, stringError, Toast.LENGTH_SHORT).show();
                    if (mConfigApp.getSound()) {// sound
                        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    toneG.startTone(32);
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }  // sound
                    stringError = "";
                }
                // Marks the last read as failed.
                mLastReadPID="error";
                mReadNIDProgressBar.dismiss();
                DoShowNIDCard(false);

                // Resets the shown age after a failed read.
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)mMainActivity).setAge(0,0,0);
                    }
                });
            }
            // Reset on both paths so the next card can be read and drawn.
            bgThread = false;
            m_bDrawingNID=false;
            EndTime = System.currentTimeMillis();
                // textStartTime must be set when the read starts. A start of 1000 and an end of
                // 3500 gives 2500 ms.
                long totalTime = EndTime - textStartTime;
                ((MainActivity)mMainActivity).setTimer(totalTime);
        }
    };
}
