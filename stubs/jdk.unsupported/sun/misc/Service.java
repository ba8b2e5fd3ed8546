/* Stand-in for sun.misc.Service (gone from the JDK since 9): the provider look-up jME 2's DisplaySystem
   makes on start, patched into module jdk.unsupported (see README). It reads META-INF/services/<name>
   itself, since java.util.ServiceLoader refuses a caller in this module. */
package sun.misc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class Service {

    public static <S> Iterator<S> providers(Class<S> service) {
        List<S> found = new ArrayList<S>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = ClassLoader.getSystemClassLoader();
            }
            Enumeration<URL> files = loader.getResources("META-INF/services/" + service.getName());
            while (files.hasMoreElements()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(files.nextElement().openStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null;) {
                    int hash = line.indexOf('#');
                    String name = (hash < 0 ? line : line.substring(0, hash)).trim();
                    if (name.length() > 0) {
                        found.add(service.cast(Class.forName(name, true, loader).getDeclaredConstructor().newInstance()));
                    }
                }
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Service providers of " + service.getName() + ": " + e, e);
        }
        return found.iterator();
    }
}
