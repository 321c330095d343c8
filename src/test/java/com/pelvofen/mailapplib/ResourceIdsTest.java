package com.pelvofen.mailapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Each resource that the app defines keeps the number that the first commit's id tables give its name. */
public class ResourceIdsTest {
    private static final String[][] TABLES = {
        {"array", "app.backup.ConfigIds"},
        {"drawable", "app.drawable.DrawableIds"}, {"drawable", "app.resources.DrawableIds"},
        {"id", "app.backup.ViewIds"}, {"id", "app.drawable.ViewIds"}, {"id", "app.resources.ViewIds"},
        {"layout", "app.resources.LayoutIds"},
        {"string", "app.drawable.StringResources"}, {"string", "app.resources.StringIds"},
        {"style", "app.resources.StyleIds"},
    };
    @Test
    public void pinnedIdsMatchTheTables() throws Exception {
        Set<String> library = libraryResources();
        int checked = 0;
        for (String[] table : TABLES) {
            Class<?> app = type("com.pelvofen.mailapplib.R$" + table[0]);
            if (app == null) {
                continue; // the app defines no resource of this type yet
            }
            for (Field field : Class.forName(table[1]).getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class
                        || !has(app, field.getName()) || library.contains(table[0] + " " + field.getName())) {
                    continue;
                }
                assertEquals(table[1] + "." + field.getName(),
                        field.getInt(null), app.getField(field.getName()).getInt(null));
                checked++;
            }
        }
        assertTrue(checked > 0);
    }

    /** "type name" of each resource that an AAR's R.txt lists: those are the libraries', not pinned. */
    private static Set<String> libraryResources() throws IOException {
        Set<String> names = new HashSet<>();
        File[] libraries = new File(System.getProperty("buildDir", "target"), "aar/main").listFiles();
        for (File library : libraries == null ? new File[0] : libraries) {
            File rTxt = new File(library, "R.txt");
            if (rTxt.isFile()) {
                for (String line : Files.readAllLines(rTxt.toPath())) {
                    String[] parts = line.split(" ");
                    if (parts.length > 2) {
                        names.add(parts[1] + " " + parts[2]);
                    }
                }
            }
        }
        return names;
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static boolean has(Class<?> r, String name) {
        try {
            r.getField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }
}
