/*
 * Extends Spring Boot's PropertiesLauncher so that the class path it builds is checked against a
 * list of jars read from META-INF/jadDependencyList.txt before the application starts. Each listed
 * jar whose file name is not already among the superclass's archives is looked up by file name in
 * a lib directory under the resolved class-path directory, and appended if found. If any listed
 * jar is found in neither place, the missing names are printed and the JVM exits with status 1.
 * Matching uses bare file names only, compared exactly.
 */
package com.solratro.devtools.maven.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.loader.PropertiesLauncher;
import org.springframework.boot.loader.archive.Archive;
import org.springframework.boot.loader.archive.JarFileArchive;

public class JadPropertiesLauncher extends PropertiesLauncher {

    private static final String MANIFEST_LOCATION = "META-INF/MANIFEST.MF";

    /**
     * Each line of this resource is expected as fileName,groupId,artifactId,version; getJarList
     * reads it and MyArchive.fromStr parses each line.
     */
    private static final String JAR_LIST_LOCATION = "META-INF/jadDependencyList.txt";

    public static void main(String[] args) throws Exception {
        JadPropertiesLauncher launcher = new JadPropertiesLauncher();
        args = launcher.getArgs(args);
        launcher.launch(args);
    }


    @Override
    protected List<Archive> getClassPathArchives() throws Exception {
        List<Archive> list = super.getClassPathArchives();
        list = getJadClassPathArchives(list);
        return list;
    }

    private List<Archive> getJadClassPathArchives(List<Archive> list) throws Exception {
        /* 获取maven传递过来的依赖包 */
        Map<String, MyArchive> allJars = getMyArchive();
        for (String s : allJars.keySet()) {
        }
        /* 获取classPath */
        String classPath = getClassPath();
        // getClassPath can fall back to user.dir, and the lib directory is resolved under
        // whichever path it returns.
        File cpf = new File(classPath);
        if (!cpf.exists()) {
            throw new RuntimeException("无法识别用户classPath");
        }
        /* 获取lib目录下的可用jar包 */
        Map<String, MyLibArchive> libJars = this.getLibJars(classPath);
        for (String s : libJars.keySet()) {
        }
        /* 获取已经加载进clasPath中的jar包文件名称 */
        Set<String> alreadyPathJars = getAlreadyPathJars(list);
        for (String s : alreadyPathJars) {
        }
        /* 对jadDependencyList.txt文件声明的jar包进行检索校验 */
        Map<String, MyArchive> waitLoadJars = new LinkedHashMap<>();
        // checkJar fills waitLoadJars as a side effect and returns only the names found nowhere.
        Set<String> notExists = checkJar(allJars, alreadyPathJars, libJars, waitLoadJars);
        /* 如果存在没有找到的jar包，则提出来并打印出来 */
        if (!notExists.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            for (String not : notExists) {
                // The separator goes between names only, so none trails the last name.
                if (i > 0) sb.append("\n\r");
                sb.append(not);
                i++;
            }

            System.out.println("程序启动失败,缺少以下依赖，请检查以下依赖是否存在于 lib目录中");
            System.out.println(sb.toString());
            // Exiting here means launch never goes on with an incomplete class path.
            System.exit(1);
        }
        /* 将lib目录中待加载的jar包加入classPath */
        if (!waitLoadJars.isEmpty()) {
            for (String wn : waitLoadJars.keySet()) {
                // The get call cannot return null here, because checkJar queues only names that
                // are keys of libJars. Jars are appended after the superclass archives, in the
                // order of the list file.
                list.add(new JarFileArchive(libJars.get(wn).file));
            }
        }
        return list;
    }


    /**
     * 校验jar文件，返回不存在的jar
     */
    private Set<String> checkJar(
            Map<String, MyArchive> allJars,
            Set<String> alreadyPathJars,
            Map<String, MyLibArchive> libJars,
            Map<String, MyArchive> waitLoadJars) {

        Set<String> notExists = new LinkedHashSet<>();
        for (String a : allJars.keySet()) {
            // Being on the class path already takes precedence over being in lib. For example,
            // with a.jar on the path, b.jar in lib and c.jar in neither, a.jar is skipped, b.jar
            // is queued and c.jar is reported.
            if (alreadyPathJars.contains(a)) continue;
            if (libJars.keySet().contains(a)) {
                waitLoadJars.put(a, allJars.get(a));
                continue;
            }
            notExists.add(a);
        }
        return notExists;
    }

    /**
     * 获取lib包下存在的jar列表
     */
    private Map<String, MyLibArchive> getLibJars(String classPath) {
        String libPath = classPath + "/lib";
        Map<String, MyLibArchive> map = new HashMap<>();
        File file = new File(libPath);
        // A missing lib directory, or a lib path that is a file, yields an empty map. Every listed
        // jar not already on the path is then reported missing.
        if (file.exists() && file.isDirectory()) {
            String[] fsArr = file.list();
            if (fsArr != null)
                for (String fs : fsArr) {
                    // The extension test ignores case, but the key keeps the original case, so
                    // matching against the list stays case-sensitive.
                    if (fs.toLowerCase().endsWith(".jar")) {
                        MyLibArchive ma = new MyLibArchive();
                        ma.fileName = fs.trim();
                        ma.file = new File(libPath, ma.fileName);
                        map.put(ma.fileName, ma);
                    }
                }
            return map;
        } else {
            return map;
        }
    }

    private Set<String> getAlreadyPathJars(List<Archive> list) throws Exception {
        Set<String> fns = new LinkedHashSet<>();
        for (Archive a : list) {
            if (a != null && a.getUrl() != null) {
                String url = a.getUrl().toString();
                // Only archive URLs ending in ".jar!/" count, so exploded directory archives are
                // ignored. For example, "jar:file:/app/lib/foo.jar!/" becomes "foo.jar".
                if (url.endsWith(".jar!/")) {
                    String fn = toFileName(url);
                    if (fn != null && fn.toLowerCase().endsWith(".jar")) {
                        fns.add(fn);
                    }
                }
            }
        }
        return fns;

    }

    /* 从jar的URL中截取文件名 */
    private String toFileName(String str) {
        if (str == null || "".equals(str.trim())) return null;
        str = str.trim();
        // Strips the "!/" suffix first, so that the last-slash cut below yields the jar name
        // rather than an empty string.
        if (str.endsWith("!/")) {
            str = str.substring(0, str.length() - 2);
        }
        if (str.contains("/")) {
            str = str.substring(str.lastIndexOf("/") + 1);
        }
        return str;
    }

    /**
     * 从jadDependencyList.txt文件中提取要加载的jar包信息
     */
    private Map<String, MyArchive> getMyArchive() throws Exception {
        Map<String, MyArchive> map = new LinkedHashMap<>();
        List<String> jarList = getJarList();
        // A missing list file gives an empty map, so nothing is checked or added.
        if (jarList == null) return map;
        MyArchive a;
        for (String str : jarList) {
            a = MyArchive.fromStr(str);
            if (a != null) {
                String fileName = a.fileName.trim();
                if (!fileName.toLowerCase().endsWith(".jar")) continue;
                // If a name is listed twice, the later line replaces the value, but the
                // LinkedHashMap keeps the name's first position.
                map.put(fileName, a);
            }
        }
        return map;
    }


    private static class MyLibArchive {
        private String fileName;
        private File file;
    }

    private static class MyArchive {
        private String fileName;
        private String groupId;
        private String artifactId;
        private String version;

        private static MyArchive fromStr(String str) {
            if (str == null || "".equals(str.trim())) return null;
            // String.split drops trailing empty strings, so "x.jar,,," gives one element and
            // returns null. Fields beyond the fourth are ignored.
            String[] arr = str.trim().split(",");
            if (arr != null && arr.length >= 4) {
                MyArchive a = new MyArchive();
                a.fileName = arr[0];
                a.groupId = arr[1];
                a.artifactId = arr[2];
                a.version = arr[3];
                return a;
            } else {
                return null;
            }
        }
    }

    private InputStream getClasspathResource(String config) {
        // Leading slashes are stripped and exactly one is restored, so Class.getResourceAsStream
        // resolves the path from the class-path root instead of relative to this class's package.
        while (config.startsWith("/")) {
            config = config.substring(1);
        }
        config = "/" + config;
        return getClass().getResourceAsStream(config);
    }


    private List<String> getJarList() throws Exception {
        InputStream inputStream = null;
        BufferedReader br = null;
        inputStream = getClasspathResource(JAR_LIST_LOCATION);
        // Null tells a missing file apart from an empty one, although getMyArchive treats both as
        // empty.
        if (inputStream == null) return null;
        List<String> list = new ArrayList<>();
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                // A blank line becomes "", which fromStr rejects. Lines are read in the platform
                // default charset.
                list.add(line.trim());
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return list;
    }

    private Map<String, String> getManifestmf() {
        InputStream inputStream = null;
        BufferedReader br = null;
        Map<String, String> manifestMap = new HashMap<String, String>();
        try {
            inputStream = this.getClasspathResource(MANIFEST_LOCATION);
            if (inputStream == null) {
                return manifestMap;
            }
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                // Only lines that split into exactly two parts are kept, so values that contain a
                // colon, and continuation lines, are dropped. Keys are lower-cased.
                String[] kv = line.split(":");
                if (kv.length == 2) {
                    manifestMap.put(kv[0].trim().toLowerCase(), kv[1].trim());
                }
            }
            return manifestMap;
        } catch (Throwable e) {
            throw new RuntimeException("获取项目Manifestmf信息失败," + e.getMessage(), e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }


    public static String getClassPath() {
        String classPath = "";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = ClassLoader.getSystemClassLoader();
            }
            // getResource("") gives the root of a class-path directory when one is available.
            // Under a jar it can be null or a jar URL, and both cases fall back to user.dir below.
            URL url = loader.getResource("");
            if (url != null) {
                classPath = url.getPath();
                // Decoding turns escapes such as %20 into characters. URLDecoder also turns '+'
                // into a space.
                classPath = URLDecoder.decode(classPath, "utf-8");
            }
            if (classPath == null || "".equals(classPath) || classPath.contains(".jar!")) {
                classPath = System.getProperty("user.dir");
            }
        } catch (Throwable ex) {
            classPath = System.getProperty("user.dir");
            System.err.println("无法读取到 class path, 返回 user.dir: " + classPath);
            ex.printStackTrace();
        }
        // Drops a trailing "/bin", so "/opt/app/bin" becomes "/opt/app" and lib is looked for as a
        // sibling of bin.
        if (classPath.endsWith("/bin")) {
            classPath = classPath.substring(0, classPath.length() - 4);
        }
        return classPath;
    }
}
