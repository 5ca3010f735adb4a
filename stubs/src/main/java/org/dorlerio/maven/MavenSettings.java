/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.maven;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Value;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.internal.lang.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The mirrors of a Maven settings.xml.
 */
@Value
public class MavenSettings {
    List<Mirror> mirrors;

    /**
     * Returns null, after telling the context's error handler, when the text is no settings XML.
     */
    public static @Nullable MavenSettings parse(Parser.Input source, ExecutionContext ctx) {
        try {
            Element settings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(source.getText()))).getDocumentElement();
            List<Mirror> mirrors = new ArrayList<>();
            NodeList mirrorElements = settings.getElementsByTagName("mirror");
            for (int i = 0; i < mirrorElements.getLength(); i++) {
                Element mirror = (Element) mirrorElements.item(i);
                mirrors.add(new Mirror(text(mirror, "id"), text(mirror, "url"), text(mirror, "mirrorOf")));
            }
            return new MavenSettings(mirrors);
        } catch (Exception e) {
            ctx.getOnError().accept(e);
            return null;
        }
    }

    public static @Nullable MavenSettings parse(Path settingsXml, ExecutionContext ctx) {
        try {
            return parse(Parser.Input.fromString(Files.readString(settingsXml)), ctx);
        } catch (Exception e) {
            ctx.getOnError().accept(e);
            return null;
        }
    }

    /**
     * The given settings win: their mirrors come first, and a mirror of this one with the same id
     * is dropped.
     */
    public MavenSettings merge(@Nullable MavenSettings installSettings) {
        if (installSettings == null) {
            return this;
        }
        List<Mirror> merged = new ArrayList<>(installSettings.mirrors);
        for (Mirror mirror : mirrors) {
            if (installSettings.mirrors.stream().noneMatch(m -> m.id != null && m.id.equals(mirror.id))) {
                merged.add(mirror);
            }
        }
        return new MavenSettings(merged);
    }

    private static @Nullable String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    @Value
    public static class Mirror {
        @Nullable
        String id;

        @Nullable
        String url;

        @Nullable
        String mirrorOf;
    }

    @Value
    public static class HttpHeader {
        String name;
        String value;
    }
}
