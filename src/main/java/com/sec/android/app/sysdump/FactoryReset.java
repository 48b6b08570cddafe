/*
 * Wipes the device for a factory reset: on creation it holds a full wake lock and reads a
 * read-only contents database of paths that must survive. It then either formats external storage
 * or deletes everything under /mnt/sdcard except those paths, and finally triggers the reset. When
 * protected paths exist, control passes from sdcardFormatAndPhoneReset through activity killing,
 * then a Handler that polls until /mnt/extSdCard is unmounted, then a worker thread that deletes
 * files. A storage listener registered in init can also start a background format when the
 * external storage directory goes from mounted to unmounted. Each branch of startFactoryReset
 * normally ends in phoneReset, which either broadcasts a master clear or hands the reset to
 * ModemReset when a modem version is known.
 */
package com.sec.android.app.sysdump;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.storage.IMountService;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.util.Log;
import android.widget.Toast;

import com.sec.android.app.phoneutil.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class FactoryReset extends Activity {
    private IMountService service;
    private SQLiteDatabase mDB;
    /**
     * Default database path; init swaps it for a per-sales-code copy when one exists.
     */
    private String CONTENTS_LIST_DB = "/system/csc/contents.db";
    /**
     * Trimmed, upper-cased CSC sales code, or "NONE" when the property is unset; read once when
     * the class loads.
     */
    private static final String salesCode = SystemProperties.get("ro.csc.sales_code", "NONE").trim().toUpperCase();
    /**
     * Normalised "/sdcard/..." paths from the contents database that deletion must keep; filled
     * only when the database opens.
     */
    private static ArrayList<String> mProtectFileNameArray;
    /**
     * Running file count written by the static countExistFile recursion, which is why it is static
     * too; isFileDeleteComplete zeroes it before each count.
     */
    private static int mExistFileCount = 0;
    /**
     * Number of database rows whose filePath starts with "/sdcard" or "sdcard"; zero makes
     * isOPContentsExist false.
     */
    private static int mDBOPContentsCount = 0;
    /**
     * Delay in milliseconds between checks of the external card state.
     */
    private static int checkDelay = 1000;
    /**
     * Budget of extra rechecks the unmount handler may schedule before it gives up waiting.
     */
    private static int checkRetry = 10;
    /**
     * Cleared in init when ro.crypto.fuse_sdcard is "true", which sends startFactoryReset straight
     * to phoneReset.
     */
    private boolean mSupportInternalSDFormat = true;
    private final int TIMER_REPEATING_DELAY = 1000;
    private final int MINUTES = 60 * 1000;
    private final int NOW = 0;

    private Handler mNonExistContentHandler = new Handler();
    private Handler mDialogHandler = new Handler();
    private PowerManager.WakeLock mWakeLock;
    private String mModelCommunicationMode = "Unknown";

    private static final String TAG = "FactoryReset";
    private ArrayList<String> mActivityPackageNameList = new ArrayList<String>();
    /**
     * True once contents.db opened read-only and its rows were read without SQLiteException.
     */
    boolean mDBIsExist = false;
    private final String CONTENTS_LIST_DB_TABLE_NAME = "contents";
    StorageManager mStorageManager = null;
    IMountService mMountService = null;
    /**
     * Starts runSDFormatThread only for the external storage directory path, and only on a
     * mounted-to-unmounted transition; other paths and transitions are just logged.
     */
    private StorageEventListener mStorageListener = new StorageEventListener() {
        public void onStorageStateChanged(String path, String oldState, String newState) {
            Log.d(TAG, "++onStorageStateChanged");
            Log.d(TAG, "path=" + path + ", oldState=" + oldState + ", newState=" + newState);
            String interStoragePath = Environment.getExternalStorageDirectory().toString();
            if (path.equals(interStoragePath)) {
                if (oldState.equals(Environment.MEDIA_MOUNTED)) {
                    if (newState.equals(Environment.MEDIA_UNMOUNTED)) {
                        runSDFormatThread();
                    }
                }
            }
            Log.d(TAG, "--onStorageStateChanged");
        }
    };

    private void runSDFormatThread() {
        final String interStoragePath = Environment.getExternalStorageDirectory().toString();
        // Unregistering first means further mounted-to-unmounted events do not start another
        // format thread.
        mStorageManager.unregisterListener(mStorageListener);
        Log.d(TAG, "--runSDFormatThread >> " + interStoragePath);
        Thread thread = new Thread() {
            public void run() {
                // The format and mount binder calls run on this worker thread rather than on the
                // listener's thread.
                IMountService mountService = getMountService();
                try {
                    if (mountService != null) {
                        try {
                            mountService.formatVolume(interStoragePath);
                            Log.d(TAG, "PATH = format " + interStoragePath);
                            mountService.mountVolume(interStoragePath);
                            Log.d(TAG, "PATH = mount " + interStoragePath);
                        } catch (Exception e) {
                            Log.w(TAG, "Unable to invoke IMountService.formatMedia()");
                        }
                    } else {
                        // This return still runs the finally block, so phoneReset is reached even
                        // without a mount service, or when format or mount throws.
                        return;
                    }
                } finally {
                    phoneReset();
                }
            }
        };
        thread.start();
    }

    /**
     * Lazily caches the "mount" binder interface. It is synchronized because the format thread and
     * the UI-thread handler both call it. It returns null if the service is not registered, and
     * retries on the next call.
     */
    private synchronized IMountService getMountService() {
        Log.d(TAG, "getMountService ::");
        if (mMountService == null) {
            IBinder service = ServiceManager.getService("mount");
            if (service != null) {
                mMountService = IMountService.Stub.asInterface(service);
            } else {
                Log.e(TAG, "Can't get mount service");
            }
        }
        return mMountService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.factory_reset);

        // Order matters: the wake lock is taken before any work, and init must fill the protect
        // list, the mount service and mSupportInternalSDFormat before startFactoryReset reads
        // them.
        powerSavingOff();
        init();
        startFactoryReset();
    }

    public void powerSavingOff()
    {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on now and keeps it on.
        // ON_AFTER_RELEASE leaves it on briefly after phoneReset releases the lock.
        mWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
                TAG);

        // The lock was just created, so this normally takes the acquire branch.
        if (mWakeLock.isHeld() != true) {
            Log.i(TAG,"wake lock acquire!!!!!");
            mWakeLock.acquire();
        } else {
            Log.i(TAG,"wake lock isHeld!!!!!!!!");
        }
    }

    public void powerSavingOn()
    {
        // The guard keeps release from throwing when the lock is not held.
        if(mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public void init() {
        if (!"NONE".equals(salesCode)) {
            // With sales code "ABC" this builds "/system/csc/ABC/system/csc/contents.db", because
            // the whole default path is appended; it is used only if that file exists.
            String new_DB_FILE = "/system/csc/"+ salesCode+CONTENTS_LIST_DB;

            File mFile = new File(new_DB_FILE);

            if (mFile.exists()) {
                CONTENTS_LIST_DB = new_DB_FILE;
            }
        }

        Log.e(TAG, "contents.db path : "+CONTENTS_LIST_DB);
        try {
            // Opening and counting here means mProtectFileNameArray exists whenever
            // isOPContentsExist can return true.
            mDB = SQLiteDatabase.openDatabase(CONTENTS_LIST_DB, null, SQLiteDatabase.OPEN_READONLY);
            mDBIsExist = true;
            countOPContentsAndMakeContentList();
        } catch (SQLiteException e1) {
            // Reached if opening or the query throws SQLiteException; closing here covers a handle
            // that opened before the query failed.
            if (mDB != null) mDB.close();
            mDBIsExist = false;
            Log.e(TAG, "DB for contents NOT found!");
        }

        // With fuse-backed storage, no format is done and no storage listener is registered, so
        // runSDFormatThread cannot start.
        if (SystemProperties.get("ro.crypto.fuse_sdcard", "none").equals("true")) {
            mSupportInternalSDFormat = false;
            Log.i(TAG, "fuse_sdcard true. Skip formatting sdcard");
        } else {
            // Stored in both fields: service is used by sdcardFormatAndPhoneReset, and
            // mMountService is the cache behind getMountService.
            service = mMountService = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
            if (mStorageManager == null) {
                mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                if (mStorageManager == null) {
                    Log.w(TAG, "Failed to get StorageManager");
                } else {
                    mStorageManager.registerListener(mStorageListener);
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The dialog id is ignored; pressing Ok finishes the activity without resetting.
        return new AlertDialog.Builder(this).setTitle("Abnormal factory reset!\nRestart factory reset plz!").setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                        Log.i(TAG, "FactoryReset: close Dialog");
                    }
                }).create();
    }

    private void startFactoryReset() {
        // when sdcard format
        if (mSupportInternalSDFormat) {
            sdcardFormatAndPhoneReset();
        }
        else {
            phoneReset();
        }
    }

    private boolean isOPContentsExist() {
        boolean isExist = false;

        // True only when the database opened and listed at least one sdcard path; otherwise the
        // whole volume is formatted instead of being deleted selectively.
        if(mDBIsExist==true && mDBOPContentsCount != 0) {
            Log.i(TAG, "Opeartor's ContentsDB is exits!!");
            isExist = true;
        } else {
            Log.i(TAG, "Opeartor's ContentsDB is not exits!!");
            isExist = false;
        }

        return isExist;
    }

    private void countOPContentsAndMakeContentList() {
        mDBOPContentsCount = 0;
        // Needs a filePath column. Rows are walked first to last, and both the cursor and the
        // database are closed afterwards, so later code must not use mDB.
        Cursor dbCursor = mDB.rawQuery("SELECT * from " + CONTENTS_LIST_DB_TABLE_NAME, null);
        dbCursor.moveToFirst();
        int pathIndex = dbCursor.getColumnIndex("filePath");

        mProtectFileNameArray = new ArrayList<String>();

        while (!dbCursor.isAfterLast()) {
            String currentPath = dbCursor.getString(pathIndex);
            // Only card paths are kept; "sdcard/Music/a.mp3" is stored as "/sdcard/Music/a.mp3" so
            // it matches the normalised paths compared in isDeleteFile.
            if(currentPath.startsWith("/sdcard") || currentPath.startsWith("sdcard")) {
                mDBOPContentsCount++;
                if (currentPath.startsWith("sdcard") == true) {
                    currentPath = "/" + currentPath;
                }
                mProtectFileNameArray.add(currentPath);
                Log.i(TAG, "FilePath: " + currentPath + " -> add filepath to list");
            }
            dbCursor.moveToNext();
        }

        Log.i(TAG, "SDCardContent Count " + mDBOPContentsCount);
        dbCursor.close();
        mDB.close();
    }

    private boolean isFileDeleteComplete() {
        mExistFileCount = 0;
        // Counts every regular file left anywhere under /mnt/sdcard.
        countExistFile(new File("/mnt/sdcard/"));
        Log.i(TAG, "SDcard :Exists File:"+mExistFileCount+" / OP's Contents File:"+mDBOPContentsCount);
        // Compares counts only, not names: 3 protected rows and 3 remaining files give true even
        // if different files survived.
        return (mDBOPContentsCount == mExistFileCount);
    }

    /**
     * Adds each regular file below folder to mExistFileCount, recursing into directories; a
     * missing or unlistable folder adds nothing, and the result is always true.
     */
    public static boolean countExistFile(File folder) {
        if (folder.exists()) {
            File[] files = folder.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        countExistFile(files[i]);
                    } else {
                        mExistFileCount++;
                    }
                }
            }
        }
        return true;
    }

    public void phoneReset()
    {
        // phone reset
        powerSavingOn();
        String modemVer = SystemProperties.get("ril.sw_ver", "Unknown");

        Log.d(TAG, "modemVer= "+ modemVer);
        // With ril.sw_ver unset, master clear is broadcast directly; otherwise ModemReset resets
        // the modem first and sends the broadcast itself.
        if (modemVer.equals("Unknown")) {
            Intent intent = new Intent(Intent.ACTION_MASTER_CLEAR);
            // A substring test, so a sales code such as "BST" or "VMU" matches and the extra is
            // set.
            if("SPR/BST/VMU/XAS".contains(salesCode))
                intent.putExtra("WipeCustomerPartiotion", true);
            sendBroadcast(intent);
        } else {
            Log.i(TAG, "phoneReset : call Modem Reset");

            Context context = getApplicationContext();
            context.startService(new Intent(context, ModemReset.class).putExtra("FACTORY", true));
        }
    }

    public void sdcardFormatAndPhoneReset(){

        Log.i(TAG, "SDCARD_format : start");
        // With protected contents, the card is not formatted. Instead files are deleted one by
        // one, after other apps are stopped and the removable card is unmounted.
        if (isOPContentsExist() == true) {
            try {
                // Unmounts only if the card is still mounted. Failures are ignored because the
                // handler below polls and then proceeds anyway.
                if(service!=null && chekExtSDUnmounted()==false)
                    service.unmountVolume("/mnt/extSdCard", true, false);
            } catch (Exception e) {
            }
            Toast.makeText(FactoryReset.this, "Killing all activities which is running!!",
                    Toast.LENGTH_SHORT).show();
            makeActivityList();
            killAllActivity();
            // The first state check comes after checkDelay (1000 ms); the handler keeps the 1999
            // message cycle going from there.
            mHandlerSDUnmounted.sendEmptyMessageDelayed(1999, checkDelay);
        } else {
            if (service != null) {
                try {
                    // Without protected contents, the whole external storage volume is formatted,
                    // and the reset follows even if the format call failed.
                    service.formatVolume(Environment.getExternalStorageDirectory()
                            .toString());
                } catch (RemoteException ex) {
                    Log.w("SDCard_format", "Unable to invoke IMountService.formatMedia()");
                }
            } else {
                Log.w("SDCard_format", "Unable to locate IMountService");
            }

            Log.i(TAG, "SDCard_format : end");
            phoneReset();
        }
    }

    /**
     * Depth-first delete that keeps protected files and two named directories. Directory paths are
     * rewritten from "/mnt/sdcard" to "/sdcard" so the exclusions match either mount name. The
     * final folder.delete() succeeds only for an empty folder, so any folder holding a kept file
     * stays; the root's result is the return value.
     */
    public boolean deleteDirectory(File folder) {
        Log.i(TAG, "deleteDirectory()");

        if (folder.exists()) {
            File[] files = folder.listFiles();

            if (files != null) {
                try {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            String path = files[i].getPath().replaceFirst("^/mnt/sdcard", "/sdcard");
                            if (!path.equals("/sdcard/autonavidata50")
                                    && !path.equals("/sdcard/DioDict3B"))
                                deleteDirectory(files[i]);
                        } else {
                            if (isDeleteFile(files[i]))
                                files[i].delete();
                        }
                    }
                } catch (NullPointerException e) {
                    return false;
                }
            }
        }

        return folder.delete();
    }

    boolean isDeleteFile(File f) {
        // Case-insensitive match against the protect list after the same /mnt/sdcard-to-/sdcard
        // rewrite: "/mnt/sdcard/Media/A.MP3" is kept when the list holds "/sdcard/media/a.mp3".
        String currentFileName = f.getAbsolutePath().replaceFirst("^/mnt/sdcard", "/sdcard");
        for (int i = 0; i < mProtectFileNameArray.size(); i++) {
            String protectFileName = mProtectFileNameArray.get(i);
            if(protectFileName != null) {
                if(currentFileName.toUpperCase().equals(protectFileName.toUpperCase())) {
                    Log.i(TAG, "protected file! : " + currentFileName);
                    return false;
                }
            }
        }

        Log.i(TAG, "delete file! : " + currentFileName);
        return true;
    }

    /**
     * Collects the package names of the activities found in the running tasks.
     */
    private void makeActivityList() {
        String topActivity = "";

        PackageManager manager = getPackageManager();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        am.getMemoryInfo(mi);
        try {
            // Looks at up to 30 running tasks. A SecurityException only logs and leaves the list
            // as filled so far.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(30);
            for (ListIterator<ActivityManager.RunningTaskInfo> li = tasks
                    .listIterator(); li.hasNext();) {
                ActivityManager.RunningTaskInfo p = li.next();

                topActivity = p.baseActivity.getClassName();

                // Resolves a MAIN intent for the task's base activity to get the owning package
                // name. Duplicates are not removed, so a package may be restarted more than once.
                List<ResolveInfo> list = manager.queryIntentActivities(
                        getNewIntent(topActivity),
                        PackageManager.MATCH_DEFAULT_ONLY);

                if (!list.isEmpty()) {
                    for (ListIterator<ResolveInfo> rli = list.listIterator(); rli.hasNext();) {
                        ResolveInfo info = rli.next();
                        mActivityPackageNameList.add(info.activityInfo.packageName);
                    }
                }
            }
        } catch (SecurityException e) {
            String errMsg = "Exception: [" + e.toString()
            + "] encountered while getting process and task info";

            Log.v(TAG, errMsg);
        }

        return;
    }

    private void killAllActivity() {
        for (int i = 0; i < mActivityPackageNameList.size(); i++) {
            Log.i(TAG, "PackageName: " + mActivityPackageNameList.get(i));
            // Skips this app's own package (prefix match) and the setup wizard so the reset flow
            // keeps running.
            if (!(mActivityPackageNameList.get(i).startsWith("com.sec.android.app.sysdump")
            || mActivityPackageNameList.get(i).equals("com.google.android.setupwizard"))) {
                ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                String packageName = mActivityPackageNameList.get(i);
                mgr.restartPackage(packageName);
            }
        }
    }

    /**
     * Gets an intent to issue a start activity call.
     */
    protected Intent getNewIntent(String activityName) {
        // activityName must contain a dot: "com.example.app.Main" yields package
        // "com.example.app".
        int lastDot = activityName.lastIndexOf(".");

        String packageName = activityName.substring(0, lastDot);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(packageName, activityName));
        return intent;
    }

    private Handler mHandlerSDUnmounted = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1999: {
                            Log.i(TAG, "UNMOUNT_WAIT_DELAY!!");
                            // checkRetry starts at 10 and is tested before decrementing, so up to
                            // 11 rechecks follow the first, about 12 seconds at 1000 ms. After
                            // that, deletion starts whether or not the card unmounted.
                            if (chekExtSDUnmounted() == false && checkRetry>=0) {
                                checkRetry--;
                                Log.i(TAG, "UNMOUNT_WAIT_DELAY!! (checkRetry : " + checkRetry + ")");
                                mHandlerSDUnmounted.sendEmptyMessageDelayed(1999, FactoryReset.checkDelay);
                                return;
                            }
                            // Drops any still-queued check before starting deletion, so deletion
                            // starts once.
                            mHandlerSDUnmounted.removeMessages(1999);
                            StartThreadDeleteAllFiles();
                           }
                   break;
            }
        }
    };

    boolean chekExtSDUnmounted() {
        // A failed getVolumeState call leaves this default, which counts as unmounted; having no
        // mount service at all counts as still mounted.
        String statusExternal = Environment.MEDIA_REMOVED;
        try {
            IMountService mountService = getMountService();
            if (mountService == null) {
                Log.i(TAG, "Cannot get mountservice");
                return false;
            }
            statusExternal = mountService.getVolumeState("/mnt/extSdCard");
        } catch (Exception e) {
        }

        Log.i(TAG, "statusExternal : " + statusExternal);

        if (statusExternal.equals(Environment.MEDIA_UNMOUNTED) || statusExternal.equals(Environment.MEDIA_REMOVED)) {
            return true;
        } else {
            return false;
        }
    }

    void StartThreadDeleteAllFiles() {
        Thread threadDeleteAllFiles = new Thread(new Runnable() {
            public void run() {
                // Runs on a max-priority worker thread; the completion check only logs, and
                // phoneReset is called either way.
                deleteDirectory(new File("/mnt/sdcard/"));
                if (isFileDeleteComplete()) {
                    Log.i(TAG, "recursive deletion completed");
                } else {
                    Log.i(TAG, "recursive deletion failed");
                }
                phoneReset();
            }
        });

        threadDeleteAllFiles.setPriority(Thread.MAX_PRIORITY);
        threadDeleteAllFiles.start();
    }
}
