/*
 * Stand-in for the auto-updater bundled with the plugin, and for its update server. It checks at once:
 * the feed <updater.url><slug> (Java system property updater.url, a base URL such as a file: folder on
 * this machine) has lines "VERSION DOWNLOAD-URL", newest last. A version other than the plugin's own is
 * an update: NO_DOWNLOAD reports it, DEFAULT downloads it into the server's update folder under the
 * plugin file's name. No setting, or no answer, is FAIL.
 */
package valdevia;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.java.JavaPlugin;

public class Updater {
    public enum UpdateType {
        DEFAULT, NO_DOWNLOAD
    }

    public enum UpdateResult {
        SUCCESS, NO_UPDATE, UPDATE_AVAILABLE, FAIL
    }

    private UpdateResult result;

    public Updater(JavaPlugin plugin, String slug, File file, UpdateType type, boolean announce) {
        String version = plugin.getDescription().getVersion();
        String message;
        try {
            String base = System.getProperty("updater.url");
            if (base == null)
                throw new IOException("the setting updater.url is missing");
            String[] newest = null;
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new URL(base + slug).openStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine())
                    if (!line.trim().isEmpty())
                        newest = line.trim().split("\\s+");
            }
            if (newest == null || newest.length < 2)
                throw new IOException("the feed lists no version");
            if (newest[0].equals(version)) {
                result = UpdateResult.NO_UPDATE;
                message = "No update: " + version + " is the newest version.";
            } else if (type == UpdateType.NO_DOWNLOAD) {
                result = UpdateResult.UPDATE_AVAILABLE;
                message = "Version " + newest[0] + " is available at " + newest[1];
            } else {
                File target = new File(plugin.getServer().getUpdateFolderFile(), file.getName());
                target.getParentFile().mkdirs();
                try (InputStream in = new URL(newest[1]).openStream()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                result = UpdateResult.SUCCESS;
                message = "Version " + newest[0] + " downloaded to " + target;
            }
        } catch (IOException e) {
            result = UpdateResult.FAIL;
            message = "Update check failed: " + e;
        }
        if (announce)
            plugin.getLogger().info(message);
    }

    public UpdateResult getResult() {
        return result;
    }
}
