// Stand-in for the phone's mount service, which this platform version no longer has. It keeps
// the volume states in this process: formatVolume empties the folder that it names, and
// mountVolume / unmountVolume set the state that getVolumeState reports.
package android.os.storage;

import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public interface IMountService {
    int formatVolume(String mountPoint) throws RemoteException;

    int mountVolume(String mountPoint) throws RemoteException;

    void unmountVolume(String mountPoint, boolean force, boolean removeEncryption)
            throws RemoteException;

    String getVolumeState(String mountPoint) throws RemoteException;

    abstract class Stub implements IMountService {
        private static final IMountService DEVICE = new Volumes();

        /** Returns the given binder when it is a mount service, else this process's volumes. */
        public static IMountService asInterface(IBinder binder) {
            return binder instanceof IMountService ? (IMountService) binder : DEVICE;
        }
    }

    class Volumes extends Stub {
        private final Map<String, String> states = new HashMap<String, String>();

        public synchronized int formatVolume(String mountPoint) {
            File[] files = new File(mountPoint).listFiles();
            if (files == null) {
                return -1;
            }
            for (File file : files) {
                delete(file);
            }
            return 0;
        }

        private static void delete(File file) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    delete(child);
                }
            }
            file.delete();
        }

        public synchronized int mountVolume(String mountPoint) {
            states.put(mountPoint, Environment.MEDIA_MOUNTED);
            return 0;
        }

        public synchronized void unmountVolume(String mountPoint, boolean force,
                boolean removeEncryption) {
            states.put(mountPoint, Environment.MEDIA_UNMOUNTED);
        }

        public synchronized String getVolumeState(String mountPoint) {
            String state = states.get(mountPoint);
            if (state != null) {
                return state;
            }
            return new File(mountPoint).isDirectory() ? Environment.MEDIA_MOUNTED
                    : Environment.MEDIA_REMOVED;
        }
    }
}
