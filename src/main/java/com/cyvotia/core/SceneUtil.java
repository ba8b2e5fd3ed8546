/*
 * Provides shared helpers for the flight scene: float curve shaping and sign, clamping of NaN or
 * infinite vector values, in-place normalising and scaling of vecmath tuples, a coloured ground
 * quad, reading and writing text resources found through the system class loader, and queuing
 * landscape and model load, add and remove tasks. Each resource helper turns the resource URL into
 * a local file name in the same way: it drops the slash before a drive letter, then turns "%20"
 * into spaces with decodeSpaces. Model and landscape work is not done here. It is handed to
 * ui.sensorTask as Task objects, each with a kind and a listener, and new models are recorded in
 * ui.modelCache under a group name and model name. The only instance state is nameCounter, which
 * loadModelByPath uses to give each model it builds a fresh group name.
 */
package com.cyvotia.core;

import com.cyvotia.heli.ModelJme;
import com.cyvotia.heli.Landscape;
import com.cyvotia.heli.ModelRenderer;
import com.cyvotia.heli.RCModel;
import com.cyvotia.control.FlightModel;
import com.xith3d.scenegraph.Geometry;
import com.xith3d.scenegraph.QuadArray;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.vecmath.Color3f;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Math, geometry, resource file and model loading helpers for the scene.
 */
@SuppressWarnings({"ALL"})
public class SceneUtil {

    // Raised before each use in loadModelByPath, so the first group name made is "Util101", then
    // "Util102" and so on.
    int nameCounter = 100;

    public SceneUtil() {

    }

    // Prints the result of decodeSpaces on a sample path as a quick manual check.
    public static void main(String args[]) {
        String fname = "";
        fname = SceneUtil.decodeSpaces("%20%20%20Program%20Files%20aaa%20%20bbb%20");
        System.out.println(fname);
    }

    /**
     * computes the power of x (between 0 and 1)
     * via repetitive multiplication with fractional correction
     */
    static public float curvePower(float x, float a) {
        // Raises x to the power a by multiplying res by x once for each whole 0.01 step in a, then
        // blends toward one more factor of x for the remaining fraction; inputs above 1 or below 0
        // are clamped to 1 or 0 first.
        float res = 1;
        float an = 0;
        float e = 0.01F;
        if (x > 1.0f) return 1.0f;
        if (x < 0.0f) return 0.0f;
        an = a;
        while (an >= e) {
            an -= e;
            res *= x;
        }
        // The leftover an/e (0 to 1) interpolates between res and res*x. For example, x=0.5 and
        // a=0.025 gives two loop steps, res=0.25 and an=0.005, so the result is
        // 0.25-(0.25-0.125)*0.5=0.1875.
        res -= (res - x * res) * (an / e);
        return res;
    }

    static public float sign(float val) {
        if (val > 0.0f) return 1.0f;
        if (val < 0.0f) return -1.0f;
        return 0.0f;
    }

    /**
     * decode "%20" sequences into spaces
     */
    public static String decodeSpaces(String s) {
        // Each pass replaces only the first "%20" left in current and rescans from the start, and
        // the loop ends once indexOf returns -1. So "a%20%20b" becomes "a  b", and a string with
        // no "%20" is returned as is.
        String current = s;
        String replaced = s;
        int index = 0;
        while (index >= 0) {
            index = current.indexOf("%20");
            if (index >= 0) {
                String head = current.substring(0, index) + " ";
                replaced = head + current.substring(index + 3);
            }
            current = replaced;
        }
        return current;
    }

    /**
     * bias between linear and curve, b clamped to -0.95 .. +0.95
     * if(b>0) x = power(x, 1-b);
     * if(b<=0) x = power(x, 1/(1+b));
     */
    static public float biasCurve(float b, float x) {
        float z = 0;
        // Positive b flattens the curve with exponent 1-b: b=0.5 and x=0.25 gives 0.5. Negative b
        // steepens it with exponent 1/(1+b): b=-0.5 and x=0.25 gives 0.0625. Clamping to ±0.95
        // keeps the exponent between 0.05 and 20.
        if (b > 0) {
            if (b >= +0.95f) b = 0.95f;
            z = powBias(b, x);
            // A negative x makes Math.log return NaN, and only NaN is unequal to itself, so the
            // input is then returned unchanged.
            if (z != z) { // NaN falls back to x
                z = x;
            }
        } else {
            if (b <= -0.95f) b = -0.95f;
            z = (float) Math.exp(Math.log(x) / (1.0f + b));
            if (z != z) { // NaN falls back to x
                z = x;
            }
        }
        return z;
    }

    /**
     * x = power(x, 1/(1-b))
     */
    static public float powInverse(float b, float x) {
        // Uses exp and log instead of Math.pow. For b=0.5 the exponent is 2, so x=0.5 gives 0.25.
        // A negative x gives NaN, and b=1 divides by zero.
        return (float) Math.exp(Math.log(x) / (1.0f - b));
    }

    /**
     * x = power(x, 1-b)
     */
    static public float powBias(float b, float x) {
        // Same exp/log form with exponent 1-b. For x=0, log gives negative infinity, so the result
        // is 0 when b<1.
        return (float) Math.exp((1.0f - b) * Math.log(x));
    }

    /**
     * create a flat colored quad of the given size
     */
    public static Geometry createGroundPlane(float lenX, float lenZ) {
        // The quad lies in the y=0 plane, centred on the origin, so lenX=10 spans x from -5 to +5.
        float x = lenX / 2.0f;
        float z = lenZ / 2.0f;
        Point3f ptsSq[] = new Point3f[]{
                new Point3f(x, 0.0f, z),
                new Point3f(-x, 0.0f, z),
                new Point3f(-x, 0.0f, -z),
                new Point3f(x, 0.0f, -z)
        };
        // One colour per corner, matched by index to ptsSq: red, white, green, white.
        Color3f colsSq[] = new Color3f[]{
                new Color3f(1, 0, 0),
                new Color3f(1, 1, 1),
                new Color3f(0, 1, 0),
                new Color3f(1, 1, 1)
        };
        // vertex format flags: coordinates and colors
        QuadArray geoSquare = new QuadArray(ptsSq.length, 5);
        geoSquare.setCoordinates(0, ptsSq);
        geoSquare.setColors(0, colsSq);
        return geoSquare;
    }

    // Only x, y and z are scaled, and w keeps its value. A zero-length vector divides 0 by 0 and
    // leaves NaN components, which sanitize turns back into zeros.
    public void normalize(Vector4f vv) {
        float len = (float) Math.sqrt(vv.x * vv.x + vv.y * vv.y + vv.z * vv.z);
        vv.x /= len;
        vv.y /= len;
        vv.z /= len;
    }

    public void normalize(Vector3f vv) {
        float len = (float) Math.sqrt(vv.x * vv.x + vv.y * vv.y + vv.z * vv.z);
        vv.x /= len;
        vv.y /= len;
        vv.z /= len;
    }

    // Works in place like the other overloads, scaling the point to unit distance from the origin
    // in the xy plane.
    public void normalize(Point2f pt) {
        float len = (float) Math.sqrt(pt.x * pt.x + pt.y * pt.y);
        pt.x /= len;
        pt.y /= len;
    }

    public void normalize(Point3f pt) {
        float len = (float) Math.sqrt(pt.x * pt.x + pt.y * pt.y + pt.z * pt.z);
        pt.x /= len;
        pt.y /= len;
        pt.z /= len;
    }

    // A NaN in any one component zeroes all three, and these checks run before the infinity
    // checks, so (NaN, +inf, 1) becomes (0, 0, 0). Otherwise each infinite component is clamped on
    // its own to ±1000. The w component is not examined.
    public static void sanitize(Vector4f vec) {
        if (vec.x != vec.x) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (vec.y != vec.y) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (vec.z != vec.z) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (Float.isInfinite(vec.x)) {
            if (vec.x == Float.POSITIVE_INFINITY) vec.x = +1000.0f;
            else vec.x = -1000.0f;
        }
        if (Float.isInfinite(vec.y)) {
            if (vec.y == Float.POSITIVE_INFINITY) vec.y = +1000.0f;
            else vec.y = -1000.0f;
        }
        if (Float.isInfinite(vec.z)) {
            if (vec.z == Float.POSITIVE_INFINITY) vec.z = +1000.0f;
            else vec.z = -1000.0f;
        }
    }

    // Same rules as the vecmath overloads, applied to a jME vector.
    public static void sanitize(com.jme.math.Vector3f vec) {
        if (vec.x != vec.x) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (vec.y != vec.y) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (vec.z != vec.z) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (Float.isInfinite(vec.x)) {
            if (vec.x == Float.POSITIVE_INFINITY) vec.x = +1000.0f;
            else vec.x = -1000.0f;
        }
        if (Float.isInfinite(vec.y)) {
            if (vec.y == Float.POSITIVE_INFINITY) vec.y = +1000.0f;
            else vec.y = -1000.0f;
        }
        if (Float.isInfinite(vec.z)) {
            if (vec.z == Float.POSITIVE_INFINITY) vec.z = +1000.0f;
            else vec.z = -1000.0f;
        }
    }

    public static void sanitize(Vector3f vec) {
        if (vec.x != vec.x) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (vec.y != vec.y) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (vec.z != vec.z) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (Float.isInfinite(vec.x)) {
            if (vec.x == Float.POSITIVE_INFINITY) vec.x = +1000.0f;
            else vec.x = -1000.0f;
        }
        if (Float.isInfinite(vec.y)) {
            if (vec.y == Float.POSITIVE_INFINITY) vec.y = +1000.0f;
            else vec.y = -1000.0f;
        }
        if (Float.isInfinite(vec.z)) {
            if (vec.z == Float.POSITIVE_INFINITY) vec.z = +1000.0f;
            else vec.z = -1000.0f;
        }
    }

    // Same NaN-then-infinity rules as the other sanitize overloads.
    public static void sanitize(Point3f vec) {
        if (vec.x != vec.x) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (vec.y != vec.y) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (vec.z != vec.z) {
            vec.x = 0.0f;
            vec.y = 0.0f;
            vec.z = 0.0f;
        }
        if (Float.isInfinite(vec.x)) {
            if (vec.x == Float.POSITIVE_INFINITY) vec.x = +1000.0f;
            else vec.x = -1000.0f;
        }
        if (Float.isInfinite(vec.y)) {
            if (vec.y == Float.POSITIVE_INFINITY) vec.y = +1000.0f;
            else vec.y = -1000.0f;
        }
        if (Float.isInfinite(vec.z)) {
            if (vec.z == Float.POSITIVE_INFINITY) vec.z = +1000.0f;
            else vec.z = -1000.0f;
        }
        if (Float.NaN == vec.y) vec.y = 0.0f;
        if (Float.NaN == vec.z) vec.z = 0.0f;
    }

    // Scalar form of the same rule: NaN becomes 0 and ±infinity becomes ±1000, while finite values
    // pass through unchanged.
    public static float sanitize(float val) {
        float vec = val;
        if (vec != vec) {
            vec = 0.0f;
        }
        if (Float.isInfinite(vec)) {
            if (vec == Float.POSITIVE_INFINITY) vec = +1000.0f;
            else vec = -1000.0f;
        }
        return vec;
    }

    public float multiply(float a, float b) {
        return a * b;
    }

    public float divide(float a, float b) {
        // Multiplies by the reciprocal rather than dividing; b=0 makes the reciprocal infinite.
        return a * (1.0f / b);
    }

    // Returns a new point and leaves p unchanged. The Tuple3f overloads below instead change their
    // argument in place.
    public Point3f scale(Point3f p, float factor) {
        Point3f res = new Point3f();
        res.x = multiply(p.x, factor);
        res.y = multiply(p.y, factor);
        res.z = multiply(p.z, factor);
        return res;
    }

    public Point3f divide(Point3f p, float factor) {
        Point3f res = new Point3f();
        res.x = divide(p.x, factor);
        res.y = divide(p.y, factor);
        res.z = divide(p.z, factor);
        return res;
    }

    public void scale(Tuple3f t, float factor) {
        t.x = multiply(t.x, factor);
        t.y = multiply(t.y, factor);
        t.z = multiply(t.z, factor);
    }

    public void divide(Tuple3f t, float factor) {
        t.x = divide(t.x, factor);
        t.y = divide(t.y, factor);
        t.z = divide(t.z, factor);
    }

    /**
     * sort the lines of a resource file and write them back
     */
    public static void orderParams(String resourcePath) {
        // Any failure, including a resource that cannot be found (url is then null), is printed
        // and swallowed, so callers get no signal.
        try {
            List lines = new ArrayList();
            URL url = ClassLoader.getSystemResource(resourcePath);
            String path = url.getFile();
            // URLs on drive-letter paths look like "/C:/dir/file", with the colon at index 2, so
            // the leading slash is removed to give a usable file name.
            if (path.indexOf(':') == 2) {
                path = path.substring(1);
            }
            String filename = decodeSpaces(path);
            LineNumberReader reader = new LineNumberReader(new FileReader(filename));
            boolean keepReading = true;
            while (keepReading) {
                String line = reader.readLine();
                if (line == null) keepReading = false;
                if (line != null) {
                    lines.add(line);
                }
            }
            reader.close();
            // All lines are read and the reader is closed before the same file is truncated and
            // rewritten. The sort uses String natural order, which is case-sensitive and compares
            // by character code.
            Collections.sort(lines);

            PrintWriter writer = new PrintWriter(new FileOutputStream(filename, false));
            for (Object entry : lines) {
                String line = (String) entry;
                writer.println(line);
            }
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Util:orderParams exception " + e);
        }
    }

    public static float[] readModelParams(String folder, String modelFolder) {
        // Returns {modelType, verNumber}. Both default to 0 when the file, the line or a number is
        // missing or cannot be read.
        String modelParams = folder + modelFolder + "/params.txt";
        float p[] = new float[]{0.0f, 0.0f};
        try {
            URL url = ClassLoader.getSystemResource(modelParams);
            String path = url.getFile();
            if (path.indexOf(':') == 2) {
                path = path.substring(1);
            }
            String filename = decodeSpaces(path);
            LineNumberReader reader = new LineNumberReader(new FileReader(filename));
            boolean keepReading = true;
            while (keepReading) {
                String line = reader.readLine();
                if (line == null) keepReading = false;   // end of file
                try {
                    // The line is picked by a substring match, but a value is stored only when its
                    // first space-separated token is exactly the name. "modelType 3" sets p[0]=3,
                    // and a later matching line overrides an earlier one.
                    if (line.indexOf("modelType") >= 0 || line.indexOf("verNumber") >= 0) {
                        StringTokenizer st = new StringTokenizer(line, " ");
                        String tname = st.nextToken();
                        String value = st.nextToken();
                        Double db = 0.0;
                        // A value that is not a number leaves db at 0.0, so the field is set to 0
                        // and not skipped.
                        try {
                            db = new Double(value);
                        } catch (Exception ignored) {
                        }
                        if (tname.equals("modelType")) p[0] = db.floatValue();
                        if (tname.equals("verNumber")) p[1] = db.floatValue();
                    }
                } catch (Exception ignored) {
                }
            }  // end while
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
        }
        return p;
    }

    public static String readTextResource(String resourcePath) {

        // Stays null for an empty file or a resource that cannot be found. If reading fails
        // partway, the lines read so far are returned.
        String content = null;
        try {
            URL url = ClassLoader.getSystemResource(resourcePath);
            System.out.println("File name="+resourcePath);
            System.out.println("Load URL="+url);
            String path = url.getFile();
            if (path.indexOf(':') == 2) {
                path = path.substring(1);
            }
            String filename = decodeSpaces(path);
            LineNumberReader reader = new LineNumberReader(new FileReader(filename));
            boolean keepReading = true;
            while (keepReading) {
                String ss = reader.readLine();
                if (ss == null) keepReading = false;
                else if( content == null){
                    content = ss;
                } else{
                    // Lines are joined with "\n" and no newline is added at the end, so a file
                    // with lines "a" and "b" yields "a\nb".
                    content = content+"\n"+ss;
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
        }
        return content;
    }

    public static void writeTextResource(String resourcePath, String newData){
        // The lookup sits outside the try, so a missing resource makes url null and the
        // NullPointerException reaches the caller instead of being printed.
        URL url = ClassLoader.getSystemResource(resourcePath);
        System.out.println(url);
        String path = url.getFile();
        if (path.indexOf(':') == 2) {
            path = path.substring(1);
        }
        String filename = decodeSpaces(path);

        try {
            // Overwrites the whole file. println adds a line separator after newData, so a string
            // read back by readTextResource gets one trailing line break when written.
            PrintWriter writer = new PrintWriter(new FileOutputStream(filename, false));
            writer.println(newData);
            writer.close();
        }catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
        }
    }

    public static Landscape loadLandscape(FlightModel ui, String skyPath
            , String parkName, String mi_models_path, String mi_default_model_path, boolean loop) {
        ui.defaultModel = mi_default_model_path;
        ui.modelsAltPath = mi_models_path;
        ui.skyPath = skyPath;
        ui.parkName = parkName;
        // Both derived paths are plain concatenations, so the caller must supply any separator at
        // the end of skyPath or mi_models_path.
        ui.texturePath = ui.skyPath + ui.parkName;
        ui.customPath = ui.modelsAltPath + ui.defaultModel;
        System.out.println("Util: loadLandscape: lp=" + ui.skyPath + " ln=" + ui.parkName + " mp=" + ui.modelsAltPath
                + " mn=" + ui.defaultModel);
        Task newTask = new Task(Task.KIND_LOAD);
        // The removal of the current landscape is queued before the new load task, so in queue
        // order the old one is taken out first.
        if (ui.mainMenu != null) { // remove the current landscape
            Task lastTask = new Task(Task.KIND_REMOVE);
            lastTask.listener = ui.mainMenu;
            lastTask.name = "===>remove landscape before loading "+parkName;
            ui.sensorTask.addTask(lastTask);
        }
        Landscape lands = new Landscape(ui);
        lands.loadModelOnStart = loop;
        // The new landscape is recorded as current right away, before its load task has run, so a
        // later call will queue its removal.
        ui.mainMenu = lands;
        newTask.listener = ui.mainMenu;
        newTask.name = ui.texturePath;
        ui.sensorTask.addTask(newTask);
        return lands;
    }

    // The removal task is also kept in ui.currentSample. Nothing is queued when no model is
    // connected.
    public static synchronized void removeModel(FlightModel ui) {
        if (ui.connection != null) {
            ui.currentSample = new Task(Task.KIND_REMOVE);
            ui.currentSample.listener = ui.connection;
            ui.currentSample.name = "=====>remove model before loading "+ui.connection.getName();
            ui.sensorTask.addTask(ui.currentSample);
        }
    }

    /**
     * return the cached model or a newly created one
     */
    public synchronized RCModel loadModelCached(FlightModel ui, String lp, String ln, String fullModelName, int modelSize) {

        // The cache is keyed by group lp and full model name. On a hit the model is reactivated
        // and returned, and no load task is queued.
        RCModel defa = ui.modelCache.getModel(lp, fullModelName);
        if (defa != null) {
            defa.reactivate();
            return defa;
        }

        Task newTask = new Task(Task.KIND_LOAD);
        RCModel frame = new ModelJme(ui);
        frame.setModelName(fullModelName);
        frame.setGroupName(lp);
        frame.setModelPath(ln);
        frame.setMeshSize(modelSize);
        newTask.listener = frame;
        newTask.name = fullModelName;
        ui.sensorTask.addTask(newTask);
        // The model is cached as soon as its load is queued, so a second call with the same key
        // before loading finishes gets this same instance.
        ui.modelCache.putModel(lp, fullModelName, frame);
        return frame;
    }

    public RCModel loadModelByPath(FlightModel ui, String path) {
        nameCounter += 1;
        // A group name unique to this SceneUtil instance, so models loaded by path do not share a
        // group with each other.
        String cfgName = "Util" + nameCounter;
        String mname;
        // The path is split at its first slash: "heli/bell" gives directory "heli/" and name
        // "bell".
        mname = extractModelName(path);
        String mpath = extractModelDirectory(path);
        System.out.println("ModelRenderer: loadRCModel: mPath,mName=" + mpath + " " + mname);
        RCModel model = new ModelJme(ui);
        model.setModelName(mname);
        model.setModelPath(mpath);

        // Loads the model right away on the calling thread through loadObject, with no renderer,
        // and does not queue a task or use the model cache.
        model.setRenderer((ModelRenderer) null);
        model.setGroupName(cfgName);
        try {
            model.loadObject(mname);
        } catch(Exception e) {
            System.out.println("ModelRenderer: loadRCModel error while loading "+mname);
            e.printStackTrace();
        }
        return model;
    }

    private String extractModelName(String path){
        String modelName = "";
        String modelDirectory = "";
        // Only the first slash counts, so "a/b/c" gives name "b/c". A path with no slash is all
        // name, and a path ending in its first slash gets the name "missingModelName".
        int modelDirectoryEnd = path.indexOf("/");
        if(modelDirectoryEnd < 0){
            modelDirectory = "";
            modelName = path;
        } else if(modelDirectoryEnd+1 >= path.length()){
            modelDirectory = path;
            modelName = "missingModelName";
        } else {
            modelDirectory = path.substring(0,modelDirectoryEnd+1);
            modelName = path.substring(modelDirectoryEnd+1);
        }
        return modelName;
    }

    private String extractModelDirectory(String path){
        String modelName = "";
        String modelDirectory = "";
        // Mirrors extractModelName: the directory keeps its trailing slash ("a/b" gives "a/"), is
        // empty when there is no slash, and is the whole path when that slash is the last
        // character.
        int modelDirectoryEnd = path.indexOf("/");
        if(modelDirectoryEnd < 0){
            modelDirectory = "";
            modelName = path;
        } else if(modelDirectoryEnd+1 >= path.length()){
            modelDirectory = path;
            modelName = "missingModelName";
        } else {
            modelDirectory = path.substring(0,modelDirectoryEnd+1);
            modelName = path.substring(modelDirectoryEnd+1);
        }
        return modelDirectory;
    }

    /**
     * add an existing model instance to the cache and queue it for loading,
     * unless a model with the same name is already cached
     * see also removeModelInstance(FlightModel, RCModel)
     */
    public synchronized String addModelToCache(FlightModel ui, RCModel frame, String lp,
                       String ln, String fullModelName, int modelSize) {
        // If a model with this key is already cached, that model is reactivated and the frame
        // passed in is neither configured nor queued. The caller can tell this case apart by the
        // return value "ok 1" instead of "ok".
        RCModel oldOne = ui.modelCache.getModel(lp, fullModelName);
        if (oldOne != null) {
            oldOne.reactivate();
            return "ok 1";
        }
        // Unlike loadModelCached, this uses the caller's instance and queues a KIND_ADD task, not
        // a KIND_LOAD task.
        Task newTask = new Task(Task.KIND_ADD);
        frame.setModelName(fullModelName);
        frame.setGroupName(lp);
        frame.setModelPath(ln);
        frame.setMeshSize(modelSize);
        newTask.listener = frame;
        newTask.name = fullModelName;
        ui.sensorTask.addTask(newTask);
        ui.modelCache.putModel(lp, fullModelName, frame);
        return "ok";
    }

    public void removeModelInstance(FlightModel ui, RCModel pmlistener) {
        // A null model queues nothing. Otherwise only a removal task is queued, and ui.modelCache
        // is not changed here.
        if (pmlistener == null) return;
        Task newTask = null;
        newTask = new Task(Task.KIND_REMOVE);
        newTask.listener = pmlistener;
        newTask.name = "TCPServer: loadModel: =====>remove model before loading "+pmlistener.getModelName();
        ui.sensorTask.addTask(newTask);
    }

}
