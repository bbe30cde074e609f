// Stand-in for the www server: its page, the image upload, the navi alarm parameters and navi.db.
// Start: java -cp <class path> standin.WwwServer <dir> <version> <lon,lat,title,type>...  (see README.md)
package standin;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.welririx.database.NaviDatabase;
import org.welririx.services.protocols.AlarmParam;

public class WwwServer extends NanoHTTPD {
    public static final int PORT = 8090;

    private final File dir;
    private final AlarmParam alarmParam;

    /** Serves dir/navi.db (see buildNaviDb) and stores uploads in dir/uploads. */
    public WwwServer(String host, int port, File dir, AlarmParam alarmParam) {
        super(host, port);
        this.dir = dir;
        this.alarmParam = alarmParam;
        alarmParam.setDbUrl("http://" + host + ":" + port + "/Navi/navi.db");
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if ("/index.html".equals(uri)) {
                return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8",
                        "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>船佳宝</title></head><body><h1>船佳宝</h1></body></html>");
            } else if ("/Navi/AlarmParam".equals(uri)) {
                return newFixedLengthResponse(Response.Status.OK, "application/json", new Gson().toJson(alarmParam));
            } else if ("/Navi/navi.db".equals(uri)) {
                File db = new File(dir, "navi.db");
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(db), db.length());
            } else if ("/Logistics/UploadImage".equals(uri) && session.getMethod() == Method.POST) {
                return upload(session);
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }

    /** Stores each uploaded file in dir/uploads and answers with the data field and each file's name and size. */
    private Response upload(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        session.parseBody(files);
        Map<String, String> params = session.getParms();
        File uploads = new File(dir, "uploads");
        uploads.mkdirs();
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("data", params.get("data"));
        for (Map.Entry<String, String> file : files.entrySet()) {
            File stored = new File(uploads, new File(params.get(file.getKey())).getName());
            Files.copy(new File(file.getValue()).toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            answer.put(file.getKey(), stored.getName() + "," + stored.length());
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", new Gson().toJson(answer));
    }

    /** Writes file as a navi.db of NaviDatabase's schema: the version and points "lon,lat,title,type" (ids from 1). */
    public static void buildNaviDb(File file, String version, String... points) throws Exception {
        file.delete();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
            for (String statement : NaviDatabase.SCHEMA.split(";")) {
                conn.createStatement().execute(statement);
            }
            PreparedStatement insertVersion = conn.prepareStatement("INSERT INTO navi_version (version) VALUES (?)");
            insertVersion.setString(1, version);
            insertVersion.executeUpdate();
            PreparedStatement insertPoint = conn.prepareStatement(
                    "INSERT INTO navi_point (id, longitude, latitude, title, type) VALUES (?, ?, ?, ?, ?)");
            for (int i = 0; i < points.length; i++) {
                String[] fields = points[i].split(",");
                insertPoint.setInt(1, i + 1);
                insertPoint.setDouble(2, Double.parseDouble(fields[0]));
                insertPoint.setDouble(3, Double.parseDouble(fields[1]));
                insertPoint.setString(4, fields[2]);
                insertPoint.setInt(5, Integer.parseInt(fields[3]));
                insertPoint.executeUpdate();
            }
        }
    }

    /** args: a folder, navi.db's version, its points; alarm parameters: every 60 s, radius 500 m. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        String[] points = new String[args.length - 2];
        System.arraycopy(args, 2, points, 0, points.length);
        buildNaviDb(new File(dir, "navi.db"), args[1], points);
        AlarmParam param = new AlarmParam();
        param.setVersion(args[1]);
        param.setQueryInterval(60);
        param.setAlarmInterval(60);
        param.setQueryRadius(500);
        param.setAlarmRadius(500);
        new WwwServer("127.0.0.1", PORT, dir, param).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("WwwServer: serving http://127.0.0.1:" + PORT + " (run the app with -Dshipbox.www.server=http://127.0.0.1:" + PORT + ")");
        Thread.currentThread().join();
    }
}
