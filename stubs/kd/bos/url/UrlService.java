/*
 * Stand-in for the host platform's UrlService: image paths resolve against the system property
 * image.server.url, by default an image server on this machine.
 */
package kd.bos.url;

public class UrlService {

    public static String getImageFullUrl(String path) {
        String base = System.getProperty("image.server.url", "http://localhost:8080/image");
        return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
