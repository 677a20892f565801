// Part of the stand-in for the library's web services (see LibraryServer): the catalogue of MARC
// XML records in stubs/data/marc, searched and browsed the way the app's search pages ask. A field
// code is a MARC tag (its lettered subfields), 12000 is the category (local field 901), and no
// field means any field.
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

final class Catalogue {

    static final class Record {
        final String id;
        final String xml;
        final Element root;

        Record(String id, String xml, Element root) {
            this.id = id;
            this.xml = xml;
            this.root = root;
        }

        /** The values of every datafield with this tag: its lettered subfields but f and g (210: c, the publisher). */
        List<String> values(String tag) {
            List<String> values = new ArrayList<>();
            NodeList fields = root.getElementsByTagName("datafield");
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                if (tag != null && !field.getAttribute("tag").equals(tag))
                    continue;
                StringBuilder value = new StringBuilder();
                NodeList subfields = field.getElementsByTagName("subfield");
                for (int j = 0; j < subfields.getLength(); j++) {
                    Element subfield = (Element) subfields.item(j);
                    char code = subfield.getAttribute("code").charAt(0);
                    if ("210".equals(tag) ? code == 'c' : Character.isLetter(code) && code != 'f' && code != 'g')
                        value.append(value.length() > 0 ? " " : "").append(bare(subfield.getTextContent()));
                }
                if (value.length() > 0)
                    values.add(value.toString().replace(" ،", "،"));
            }
            return values;
        }

        String first(String tag, String code) {
            NodeList fields = root.getElementsByTagName("datafield");
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                if (!field.getAttribute("tag").equals(tag))
                    continue;
                NodeList subfields = field.getElementsByTagName("subfield");
                for (int j = 0; j < subfields.getLength(); j++)
                    if (((Element) subfields.item(j)).getAttribute("code").equals(code))
                        return bare(subfields.item(j).getTextContent());
            }
            return "";
        }

        /** A subfield's text without the punctuation that leads on to the next subfield. */
        private static String bare(String text) {
            return text.replaceAll("[\\s/:;=،]+$", "").trim();
        }

        String type() {
            return first("930", "a");
        }
    }

    /** One condition of a search: searchText, searchField and textType with the same number. */
    static final class Criterion {
        final String text;
        final String field;
        final boolean phrase;
        final String operator;

        Criterion(String text, String field, String textType, String operator) {
            this.text = text.trim().toLowerCase();
            this.field = field;
            this.phrase = "P".equals(textType);
            this.operator = operator == null ? "AND" : operator;
        }

        boolean matches(Record record) {
            if ("12000".equals(field))
                return record.values("901").contains(text);
            for (String value : record.values(field == null || field.isEmpty() ? null : field)) {
                value = value.toLowerCase();
                boolean all = true;
                for (String word : phrase ? new String[]{text} : text.split("\\s+"))
                    all &= value.contains(word);
                if (all)
                    return true;
            }
            return false;
        }
    }

    private final Map<String, Record> records = new TreeMap<>();
    private final Map<String, Record> authorities = new TreeMap<>();

    Catalogue(File dataDir) throws Exception {
        load(new File(dataDir, "marc"), records);
        load(new File(dataDir, "authority"), authorities);
    }

    /** Each file holds one record or a collection of them; a record's id is its control number. */
    private static void load(File dir, Map<String, Record> into) throws Exception {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher records = Pattern.compile("(?s)<record>.*?</record>")
                    .matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            while (records.find()) {
                String xml = records.group();
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getDocumentElement();
                String id = root.getElementsByTagName("controlfield").item(0).getTextContent().trim();
                into.put(id, new Record(id, xml, root));
            }
        }
    }

    Record record(String id) {
        return records.get(id);
    }

    Record authority(String id) {
        return authorities.get(id);
    }

    /** Criteria joined left to right, each by its own operator: AND, OR or NOT (and not). */
    static Predicate<Record> join(List<Criterion> criteria) {
        Predicate<Record> all = criteria.get(0)::matches;
        for (Criterion c : criteria.subList(1, criteria.size())) {
            Predicate<Record> next = c::matches;
            all = c.operator.equals("OR") ? all.or(next) : c.operator.equals("NOT") ? all.and(next.negate()) : all.and(next);
        }
        return all;
    }

    List<Record> search(Predicate<Record> filter) {
        List<Record> found = new ArrayList<>();
        for (Record record : records.values())
            if (filter.test(record))
                found.add(record);
        return found;
    }

    /** The sorted distinct values of a field, from the given value on, in records that pass. */
    List<String> browse(String field, String from, Predicate<Record> filter, int pageSize) {
        TreeSet<String> terms = new TreeSet<>();
        for (Record record : search(filter))
            terms.addAll(record.values(field));
        List<String> page = new ArrayList<>(terms.tailSet(from.trim(), true));
        return page.subList(0, Math.min(pageSize, page.size()));
    }
}
