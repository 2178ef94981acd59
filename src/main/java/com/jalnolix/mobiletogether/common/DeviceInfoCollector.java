/*
 * Gathers device details into one flat array of alternating keys and values: build fields, JVM
 * system properties, total memory, every camera characteristic, sensor names and vendors, and CPU
 * cores, frequencies and /proc/cpuinfo lines. collect calls the add methods in that fixed order,
 * and each appends pairs to one shared list. The memory, camera and sensor sections need the
 * static application context on MobileTogetherActivityBase and add nothing while it is null.
 */
package com.jalnolix.mobiletogether.common;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

class DeviceInfoCollector {

    /**
     * Keys sit at even indexes with their values at the next odd index, so the result length is
     * always even. A key can appear more than once, for example cpuinfo keys repeated once per
     * core.
     */
    static String[] collect(AppSettings settings) {
        ArrayList<String> result = new ArrayList<>();
        addBuildInfo(result);
        addSystemProperties(result);
        addMemoryInfo(result);
        addCameraInfo(result);
        addSensorInfo(result);
        addCpuInfo(result);
        String[] resultArray = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            resultArray[i] = result.get(i);
        }
        return resultArray;
    }

    private static void addCpuInfo(ArrayList<String> resultList) {
        // The core count comes from the processors available to the runtime, and one core_N
        // frequency pair is added for each core, numbered from 0.
        int coreCount = getCoreCount();
        resultList.add("corecount");
        resultList.add(coreCount + "");
        for (int i=0; i<coreCount;++i) {
            resultList.add("core_"+i);
            resultList.add(readCpuFrequency(i));
        }

        File cpuFile = new File("/proc/cpuinfo");
        if (cpuFile.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(cpuFile));
                String line = br.readLine();
                while (line!=null) {
                    // Keeps only lines that split into exactly two parts at a colon, and
                    // whitespace around the colon stays in both parts, so "processor\t: 0" gives
                    // key "cpuinfo_processor\t" and value " 0". Lines with no colon, an empty
                    // value or extra colons are skipped.
                    String[] output = line.split(":");
                    if (output.length==2) {
                        resultList.add("cpuinfo_"+output[0]);
                        resultList.add(output[1]);
                    }
                    line = br.readLine();
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys take the form camera_<characteristic name>_<camera id>. Array values are written like
     * "[0, 1]" for an int array {0, 1}, and other values use toString. Each pair is also written
     * to the error log with the key as its tag. An exception ends the loop over the remaining
     * cameras, but pairs already added stay in the list.
     */
    private static void addCameraInfo(ArrayList<String> resultList) {
        if (MobileTogetherActivityBase.s_m_oApplicationContext!=null) {
            CameraManager manager = (CameraManager)MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] cameraIds = manager.getCameraIdList();
                for (String id : cameraIds) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Iterator<CameraCharacteristics.Key<?>> iterator = characteristics.getKeys().iterator();
                    while (iterator.hasNext()) {
                        CameraCharacteristics.Key<?> o = iterator.next();
                        Object value = characteristics.get(o);
                        String key = "camera_"+o.getName()+"_"+id;
                        String text;
                        if (value.getClass().isArray()) {
                            String items = "[";
                            int length = Array.getLength(value);
                            for (int i = 0; i < length; i++)
                                items += (i > 0 ? ", " : "") + Array.get(value, i);
                            text = items + "]";
                        } else
                            text = value.toString();
                        resultList.add(key);
                        resultList.add(text);
                        Log.e(key, text);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the total memory in bytes as reported by ActivityManager.MemoryInfo.totalMem.
     */
    private static void addMemoryInfo(ArrayList<String> resultList) {
        if (MobileTogetherActivityBase.s_m_oApplicationContext!=null) {
            ActivityManager actManager = (ActivityManager)MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            long totalMemory = memInfo.totalMem;
            resultList.add("totalmemory");
            resultList.add(totalMemory+"");
        }
    }

    /**
     * Sensors are numbered by their position in the full sensor list, which gives sensorname_0,
     * sensorvendor_0 and so on.
     */
    private static void addSensorInfo(ArrayList<String> resultList) {
        if (MobileTogetherActivityBase.s_m_oApplicationContext!=null) {
            SensorManager mgr = (SensorManager) MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> list = mgr.getSensorList(Sensor.TYPE_ALL);
            for (int i=0; i<list.size(); i++) {
                Sensor sensor = list.get(i);
                resultList.add("sensorname_" + i);
                resultList.add(sensor.getName());
                resultList.add("sensorvendor_" + i);
                resultList.add(sensor.getVendor());
            }
        }
    }

    /**
     * Every JVM system property is added with a property_ prefix, and each value is read again
     * through System.getProperty.
     */
    private static void addSystemProperties(ArrayList<String> resultList) {
        Properties systemProperties = System.getProperties();
        Enumeration e = systemProperties.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            resultList.add("property_"+key);
            resultList.add(System.getProperty(key));
        }
    }

    /**
     * Adds Build fields in a fixed order; base OS and security patch appear only from API level
     * 23, and abi is the first entry in SUPPORTED_ABIS.
     */
    private static void addBuildInfo(ArrayList<String> resultList) {
        resultList.add("manufacturer");
        resultList.add(Build.MANUFACTURER);
        resultList.add("brand");
        resultList.add(Build.BRAND);
        resultList.add("model");
        resultList.add(Build.MODEL);
        resultList.add("board");
        resultList.add(Build.BOARD);
        resultList.add("hardware");
        resultList.add(Build.HARDWARE);
        resultList.add("serial");
        resultList.add(Build.SERIAL);
        resultList.add("bootloader");
        resultList.add(Build.BOOTLOADER);
        resultList.add("user");
        resultList.add(Build.USER);
        resultList.add("host");
        resultList.add(Build.HOST);
        resultList.add("build_id");
        resultList.add(Build.ID);
        resultList.add("build_time");
        resultList.add("" + Build.TIME);
        resultList.add("fingerprint");
        resultList.add(Build.FINGERPRINT);
        resultList.add("type");
        resultList.add(Build.TYPE);
        resultList.add("display");
        resultList.add(Build.DISPLAY);
        resultList.add("product");
        resultList.add(Build.PRODUCT);
        resultList.add("device");
        resultList.add(Build.DEVICE);
        resultList.add("radio_version");
        resultList.add(Build.getRadioVersion());
        resultList.add("tags");
        resultList.add(Build.TAGS);
        resultList.add("cpu_abi");
        resultList.add(Build.CPU_ABI);
        resultList.add("cpu_abi2");
        resultList.add(Build.CPU_ABI2);
        resultList.add("unknown");
        resultList.add(Build.UNKNOWN);
        resultList.add("version_incremental");
        resultList.add(Build.VERSION.INCREMENTAL);
        resultList.add("version_release");
        resultList.add(Build.VERSION.RELEASE);
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion>=23) {
            resultList.add("version_base_os");
            resultList.add(Build.VERSION.BASE_OS);
            resultList.add("version_security_patch");
            resultList.add(Build.VERSION.SECURITY_PATCH);
        }
        resultList.add("sdk_int");
        resultList.add(currentAPIVersion+"");
        String ABI = Build.SUPPORTED_ABIS[0];
        resultList.add("abi");
        resultList.add(ABI);
    }

    private static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns the number of entries under /sys/devices/system/cpu that CpuDirectoryFilter accepts,
     * or 1 if listing fails, for example when listFiles returns null.
     */
    private static int countCpuDirectories() {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuDirectoryFilter());
            return files.length;
        } catch(Exception e) {
            return 1;
        }
    }

    /**
     * Reads the core's current scaling frequency, which sysfs gives in kHz, and converts it to
     * whole MHz by integer division, so 1804800 becomes "1804MHz". A missing file, an offline core
     * or an unparsable line yields "Stopped".
     */
    private static String readCpuFrequency(int coreId) {
        RandomAccessFile raf = null;
        String result = "Stopped";
        String path = "/sys/devices/system/cpu/cpu"+coreId+"/cpufreq/scaling_cur_freq";
        try {
            raf = new RandomAccessFile(path, "r");
            long frequency = Long.valueOf(raf.readLine()).longValue();
            raf.close();
            frequency/=1000;
            result = frequency+"MHz";
        } catch (Exception e) {
        }
        return result;
    }

    private static class CpuDirectoryFilter implements FileFilter {
        public boolean accept(File pathname) {
            // Pattern.matches tests the whole string, which here is the file's absolute path.
            if(Pattern.matches("cpu[0-9]+", pathname.getAbsolutePath())) {
                return true;
            }
            return false;
        }
    }
}
