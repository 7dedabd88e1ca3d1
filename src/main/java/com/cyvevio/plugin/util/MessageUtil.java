package com.cyvevio.plugin.util;

import com.cyvevio.plugin.CyveVioPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Sends the messages of messages.yml. The data folder's copy is read, and the jar's copy fills in
 * any key it lacks.
 */
public class MessageUtil {

    private final FileConfiguration messages;

    public MessageUtil(CyveVioPlugin plugin) {
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        InputStream bundled = plugin.getResource("messages.yml");
        if (bundled != null) {
            messages.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
        }
    }

    /**
     * Send the message at key, with replacements given as placeholder/value pairs. '&' colour
     * codes become '§', and a multi-line message is sent as several lines.
     */
    public void sendMessage(CommandSender sender, String key, String... replacements) {
        String text = messages.getString(key, key);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        // Values are put in first, so a colour code passed as a value (%type_color%) is turned too.
        text = text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
        for (String line : text.split("\n")) {
            sender.sendMessage(line);
        }
    }
}
