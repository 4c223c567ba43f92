package com.bea.compiler;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Map of message ids to their message templates, with formatting of the messages
 *
 */
final public class DiagnosticResourceCache
{


    // --------------------------------------
    //                api
    // --------------------------------------

    /**
     * Create a cache based on the given primary and fallback message bundles. Entries of the
     * primary bundle take precedence over those of the fallback bundle. Empty keys are skipped.
     *
     * @param primaryResources primary set of resoucers
     *
     * @param fallbackResources resources to fall back upon if not found in "primaryResources"
     */
    public DiagnosticResourceCache ( final ResourceBundle primaryResources, final ResourceBundle fallbackResources)
    {
        // populate the fallback first, then the primaries on top (so they will take
        // precedence)
        if (fallbackResources != null) {

            Enumeration e = fallbackResources.getKeys();
            while (e.hasMoreElements()) {

                String key = (String)e.nextElement();
                int len = key.length();
                // Empty keys are skipped in both bundles.
                if (len == 0) continue;

                // getKeys includes the keys of parent bundles, so the whole bundle chain is
                // flattened into the map.
                _resources.put(key, fallbackResources.getString(key));
            }
        }

        // The primary bundle is required. It is read last, so for a key present in both bundles
        // the primary text wins.
        Enumeration e = primaryResources.getKeys();
        while (e.hasMoreElements()) {

            String key = (String)e.nextElement();
            int len = key.length();
            if (len == 0) continue;

            _resources.put(key, primaryResources.getString(key));
        }



    }

    /**
     * Returns the message template for the given key if it is available in the cache. This will bypass
     * localization.
     *
     * @param key
     */
    public String get ( final String key)
    {
        // This is null for an unknown key; the template is returned unformatted.
        return (String) _resources.get(key);
    }

    /**
     * Localizes the given key using the arguments. This permits messages to use the arguments lazily.
     *
     * @param key
     * @param args
     */
    public String localize ( final String key, final Object...args)
    {
        final String messageTemplate = get(key);
        if (messageTemplate != null) {

            return getFormattedText(messageTemplate, key, args);
        }

        // A missing id is reported through the "resource-not-found" template with the id as its
        // only argument, and the caller's arguments are dropped.
        final String missingMessageKeyTemplate = get("resource-not-found");
        if (missingMessageKeyTemplate == null) {

            // This is the last resort when even that template is absent.
            return "The resource " +  key + " was not found; please check your configuration.";
        }
        return getFormattedText(missingMessageKeyTemplate, key, key);
    }

    private String getFormattedText (final String template, final String originalKey, final Object...args)
    {
        try {

            // MessageFormat throws IllegalArgumentException for a malformed pattern or for an
            // argument its format cannot take.
            return MessageFormat.format(template, args);
        }
        catch (IllegalArgumentException e) {

            final String malformedMessageKeyTemplate = get("resource-template-malformed");
            if (malformedMessageKeyTemplate == null || malformedMessageKeyTemplate.equals(template)) {

                // The argument count is reported as 0 for null arguments.
                return "The description " + originalKey + " had a malformed template with respect to its runtime arguments (" + (args == null ? 0 : args.length) + "); please check your configuration.";
            }
            return getFormattedText(malformedMessageKeyTemplate, originalKey, originalKey);
        }
    }

    // --------------------------------------
    //               support
    // --------------------------------------


    /**
     * Returns a copy of the arguments with the value appended; null arguments give a
     * single-element array.
     * @param value
     * @param args
     */
    public static Object[] appendArgument ( final Object value, final Object[] args)
    {
        // The input array is never modified. For example, appending x to {a, b} gives {a, b, x}.
        if (args == null) {

            return new Object[] { value };
        }
        final Object[] result  = new Object[args.length + 1];
        for (int i = 0; i < args.length; i++) result[i] = args[i];
        result [args.length] = value;
        return result;
    }


    // ---------------------------------------------
    //    state
    // ---------------------------------------------
    private final Map _resources = new HashMap();
}
