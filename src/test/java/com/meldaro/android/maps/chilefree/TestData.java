/*
 * Builds the test data once per run and puts it where each test needs it. entries() imports
 * santiago.osm with GraphHopper into a temporary folder and keeps, in a static map, the graph
 * files and a mapsforge map made by mapFile(). installFiles() copies them into the app's map
 * folder. putExpansionFile() packs them through writeStoredZip() into a stored zip padded to the
 * size of the expansion file. mapFile() writes a header, an index of 5-byte tile pointers and the
 * tiles from tile(), with numbers written by the variable-length encoders unsigned() and signed().
 * The zip is built by writeEntry() and the little-endian writer le().
 */
package com.meldaro.android.maps.chilefree;

import android.content.Context;
import android.os.Environment;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Makes the expansion file that Google Play would deliver, from the few streets of central
 * Santiago in santiago.osm: a mapsforge map of them and their GraphHopper graph, as stored entries
 * of a zip. Built once per test run and copied where each test needs it.
 */
final class TestData {

    /** The map's box: south, west, north, east. */
    static final double[] BOX = {-33.4460, -70.6580, -33.4355, -70.6440};
    /**
     * The files that GraphHopper writes into its graph folder, in the order they go into the zip
     * after "maps". A name that the import did not produce makes readAllBytes fail.
     */
    static final String[] GRAPH_FILES = {"names", "nodes", "nodes_ch_fastest_bike", "nodes_ch_fastest_car",
            "nodes_ch_fastest_foot", "nodes_ch_fastest_motorcycle", "shortcuts_fastest_bike",
            "shortcuts_fastest_motorcycle", "shortcuts_fastest_car", "shortcuts_fastest_foot", "geometry",
            "location_index", "properties", "edges"};
    /**
     * The tile grid is cut at this zoom. The map's one sub-file spans zoom 0 to 21 around it.
     */
    private static final byte BASE_ZOOM = 14;
    /**
     * Filled once, on the first entries() call, and shared by every later test in the same JVM.
     */
    private static Map<String, byte[]> entries;
    /**
     * Maps a padding length to the CRC-32 of that many zero bytes. The padding for a given size is
     * the same on each call, so the zeros are checksummed only once.
     */
    private static final Map<Long, Long> PADDING_CRC = new HashMap<>();

    private TestData() {
    }

    /** A device with free space and mounted external storage, where the OBB folder lies. */
    static void prepareDevice() {
        // Registers the data folder with 1<<20 blocks, all of them free and available, so that
        // space checks find room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        // the external folder outlives a test: no test finds an earlier test's expansion file
        ExpansionDownloaderActivity.getExpansionFile(RuntimeEnvironment.getApplication()).delete();
    }

    /** The map file and the graph files, made once per test run. */
    static synchronized Map<String, byte[]> entries() throws Exception {
        // The import runs only while the cache is empty. The method is synchronized, so concurrent
        // first calls do not import twice.
        if (entries == null) {
            File dir = Files.createTempDirectory("chilefree").toFile();
            File osm = new File(dir, "santiago.osm");
            try (InputStream in = TestData.class.getResourceAsStream("/santiago.osm")) {
                Files.copy(in, osm.toPath());
            }
            File graph = new File(dir, "graph");
            // Four vehicle encoders, with contraction hierarchies for the "fastest" weighting.
            // Together these produce the nodes_ch_fastest_* and shortcuts_fastest_* files listed
            // in GRAPH_FILES.
            GraphHopper hopper = new GraphHopperOSM().setDataReaderFile(osm.getPath())
                    .setGraphHopperLocation(graph.getPath())
                    .setEncodingManager(new EncodingManager("car,foot,bike,motorcycle", 8));
            hopper.getCHFactoryDecorator().setEnabled(true);
            hopper.getCHFactoryDecorator().setWeightingsAsStrings("fastest");
            // Keeps every subnetwork of the small street sample instead of dropping small
            // components during import.
            hopper.setMinNetworkSize(0, 0);
            hopper.importOrLoad();
            // The graph is closed before its files are read, so they are complete on disk.
            hopper.close();
            // A LinkedHashMap keeps the insertion order, "maps" first and then GRAPH_FILES. The
            // zip and installFiles() follow this order.
            entries = new LinkedHashMap<>();
            entries.put("maps", mapFile(osm));
            for (String name : GRAPH_FILES) {
                entries.put(name, Files.readAllBytes(new File(graph, name).toPath()));
            }
        }
        return entries;
    }

    /** Leaves the map and the graph in the files folder, as the installation does. */
    static void installFiles(Context context) throws Exception {
        for (Map.Entry<String, byte[]> e : entries().entrySet()) {
            Files.write(new File(MeldaroMap.getMapFileDir(context), e.getKey()).toPath(), e.getValue());
        }
    }

    /**
     * Writes the expansion file where Google Play leaves it for this app, of the size it
     * delivers.
     */
    static File putExpansionFile(Context context) throws Exception {
        File target = ExpansionDownloaderActivity.getExpansionFile(context);
        target.getParentFile().mkdirs();
        writeStoredZip(target, entries(), MapConfiguration.expansionFileSize);
        return target;
    }

    /**
     * A zip of stored entries; a first entry of zeros, left as a hole in the file, brings it to
     * the given total size.
     */
    static synchronized void writeStoredZip(File file, Map<String, byte[]> entries, long totalSize) throws IOException {
        ByteArrayOutputStream directory = new ByteArrayOutputStream();
        int count = 0;
        // Each entry takes a local header of 30 bytes and a directory record of 46, both with its
        // name; the end record takes 22.
        long padding = totalSize - 22 - (30 + 46 + 2 * "padding".length());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            padding -= 30 + 46 + 2 * e.getKey().length() + e.getValue().length;
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncates any earlier file at this path, so the skipped padding region does not keep
            // old bytes. The CRC below assumes that region reads as zeros.
            out.setLength(0);
            if (!PADDING_CRC.containsKey(padding)) {
                CRC32 crc = new CRC32();
                byte[] zeros = new byte[1 << 20];
                // Checksums the zeros in slices of up to 1 MiB. For 804 bytes it is a single slice
                // of 804.
                for (long left = padding; left > 0; left -= zeros.length) {
                    crc.update(zeros, 0, (int) Math.min(left, zeros.length));
                }
                PADDING_CRC.put(padding, crc.getValue());
            }
            // The padding goes first, with no data written. The entry count returned by writeEntry
            // makes count one more than the map's size.
            count += writeEntry(out, directory, "padding", null, padding, PADDING_CRC.get(padding));
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                CRC32 crc = new CRC32();
                crc.update(e.getValue());
                count += writeEntry(out, directory, e.getKey(), e.getValue(), e.getValue().length, crc.getValue());
            }
            // The central directory starts where the last entry's data ends. That offset is
            // written in 4 bytes, so the file must stay below 4 GiB.
            long directoryOffset = out.getFilePointer();
            byte[] dir = directory.toByteArray();
            out.write(dir);
            ByteArrayOutputStream end = new ByteArrayOutputStream();
            // The zip end record: its signature, disk numbers of zero, the entry counts on this
            // disk and in total, the directory's size and offset, and a comment length of zero.
            // These come to 22 bytes.
            le(end, 0x06054b50, 4);
            le(end, 0, 4);
            le(end, count, 2);
            le(end, count, 2);
            le(end, dir.length, 4);
            le(end, directoryOffset, 4);
            le(end, 0, 2);
            out.write(end.toByteArray());
        }
    }

    /**
     * Writes one stored entry at the current file position and appends its central directory
     * record to the directory buffer. With null data it seeks over size bytes instead of writing
     * them, leaving a hole. It returns 1 so that callers can add it to their entry count.
     */
    private static int writeEntry(RandomAccessFile out, ByteArrayOutputStream directory, String name, byte[] data,
            long size, long crc) throws IOException {
        long offset = out.getFilePointer();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream local = new ByteArrayOutputStream();
        // Local header, 30 bytes plus the name: signature, version, flags and method 0 (stored),
        // zero time and date, the CRC, and equal compressed and uncompressed sizes, since nothing
        // is compressed.
        le(local, 0x04034b50, 4);
        le(local, 10, 2);
        le(local, 0, 2);
        le(local, 0, 2);
        le(local, 0, 4);
        le(local, crc, 4);
        le(local, size, 4);
        le(local, size, 4);
        le(local, nameBytes.length, 2);
        le(local, 0, 2);
        local.write(nameBytes);
        out.write(local.toByteArray());
        if (data != null) {
            out.write(data);
        } else {
            out.seek(out.getFilePointer() + size);
        }
        // Directory record, 46 bytes plus the name: the same fields as the local header, plus zero
        // comment, disk, and internal and external attribute fields, and the offset of this
        // entry's local header.
        le(directory, 0x02014b50, 4);
        le(directory, 10, 2);
        le(directory, 10, 2);
        le(directory, 0, 2);
        le(directory, 0, 2);
        le(directory, 0, 4);
        le(directory, crc, 4);
        le(directory, size, 4);
        le(directory, size, 4);
        le(directory, nameBytes.length, 2);
        le(directory, 0, 2);
        le(directory, 0, 2);
        le(directory, 0, 2);
        le(directory, 0, 2);
        le(directory, 0, 4);
        le(directory, offset, 4);
        directory.write(nameBytes);
        return 1;
    }

    /**
     * Writes the low bytes of value, least significant first. For example, le(out, 0x1234, 2)
     * writes 0x34 then 0x12.
     */
    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    /**
     * A mapsforge binary map (format 3) of the streets in the OSM file: one sub-file for zoom
     * levels 0 to 21 at base zoom 14, each street stored in every tile of the box.
     */
    static byte[] mapFile(File osm) throws Exception {
        // Node coordinates are looked up by id, so each way's nd references resolve to {lat, lon}
        // pairs.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(osm);
        Map<String, double[]> nodes = new HashMap<>();
        NodeList nodeList = doc.getElementsByTagName("node");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element n = (Element) nodeList.item(i);
            nodes.put(n.getAttribute("id"), new double[] {Double.parseDouble(n.getAttribute("lat")),
                    Double.parseDouble(n.getAttribute("lon"))});
        }
        List<String> tags = new ArrayList<>();
        List<Object[]> ways = new ArrayList<>();
        NodeList wayList = doc.getElementsByTagName("way");
        for (int i = 0; i < wayList.getLength(); i++) {
            Element w = (Element) wayList.item(i);
            // Only the highway and name tags are kept. tile() encodes each way's name with no null
            // check, so every way in the file needs a name.
            String highway = null;
            String name = null;
            NodeList tagList = w.getElementsByTagName("tag");
            for (int t = 0; t < tagList.getLength(); t++) {
                Element tag = (Element) tagList.item(t);
                if ("highway".equals(tag.getAttribute("k"))) {
                    highway = "highway=" + tag.getAttribute("v");
                } else if ("name".equals(tag.getAttribute("k"))) {
                    name = tag.getAttribute("v");
                }
            }
            // Each distinct highway value gets one place in the tag list. A way stores the index
            // of its tag in the header's tag table.
            if (!tags.contains(highway)) {
                tags.add(highway);
            }
            NodeList refs = w.getElementsByTagName("nd");
            double[][] points = new double[refs.getLength()][];
            for (int r = 0; r < points.length; r++) {
                points[r] = nodes.get(((Element) refs.item(r)).getAttribute("ref"));
            }
            ways.add(new Object[] {tags.indexOf(highway), name, points});
        }

        // Tile columns come from the west and east edges, and tile rows from the north edge (the
        // smaller Y) to the south edge. The loops run row by row, west to east.
        long left = MercatorProjection.longitudeToTileX(BOX[1], BASE_ZOOM);
        long right = MercatorProjection.longitudeToTileX(BOX[3], BASE_ZOOM);
        long top = MercatorProjection.latitudeToTileY(BOX[2], BASE_ZOOM);
        long bottom = MercatorProjection.latitudeToTileY(BOX[0], BASE_ZOOM);
        List<byte[]> tiles = new ArrayList<>();
        for (long y = top; y <= bottom; y++) {
            for (long x = left; x <= right; x++) {
                // Each tile is given its north-west corner, the point that tile() encodes its
                // first coordinate against.
                tiles.add(tile(ways, MercatorProjection.tileYToLatitude(y, BASE_ZOOM),
                        MercatorProjection.tileXToLongitude(x, BASE_ZOOM)));
            }
        }
        ByteArrayOutputStream subFile = new ByteArrayOutputStream();
        // The index holds one big-endian 5-byte pointer per tile, counted from the start of the
        // sub-file. With 2 tiles the first tile starts at 10 and the second at 10 plus the first
        // tile's length.
        long pointer = 5L * tiles.size();
        for (byte[] tile : tiles) {
            for (int i = 4; i >= 0; i--) {
                subFile.write((int) (pointer >>> (8 * i)) & 0xFF);
            }
            pointer += tile.length;
        }
        for (byte[] tile : tiles) {
            subFile.write(tile);
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(3);
        // A placeholder for the total file size. It is overwritten in headerBytes at offsets 4 to
        // 11, just after the 4-byte version.
        h.writeLong(0); // file size, filled in below
        h.writeLong(System.currentTimeMillis());
        // The bounding box is written in microdegrees, in BOX's order: south, west, north, east.
        for (double value : BOX) {
            h.writeInt(microdegrees(value));
        }
        h.writeShort(256);
        string(h, "Mercator");
        // Flags announcing the start position and start zoom that follow: the centre of BOX and
        // zoom 15.
        h.writeByte(0x40 | 0x20);
        h.writeInt(microdegrees((BOX[0] + BOX[2]) / 2));
        h.writeInt(microdegrees((BOX[1] + BOX[3]) / 2));
        h.writeByte(15);
        // No POI tags, then the count and text of the way tags collected above.
        h.writeShort(0);
        h.writeShort(tags.size());
        for (String tag : tags) {
            string(h, tag);
        }
        // One zoom interval: base zoom 14, minimum 0, maximum 21.
        h.writeByte(1);
        h.writeByte(BASE_ZOOM);
        h.writeByte(0);
        h.writeByte(21);
        int magicAndSize = 20 + 4;
        // The magic string and header-size field take 24 bytes. header.size() does not yet count
        // the two longs still to be written, hence the +16. The result is the offset at which the
        // sub-file starts.
        long start = magicAndSize + header.size() + 16;
        h.writeLong(start);
        h.writeLong(subFile.size());

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        f.writeInt(header.size());
        byte[] headerBytes = header.toByteArray();
        // The total size is 24 + the header + the sub-file. The loop stores it big-endian over the
        // placeholder at bytes 4 to 11 of the header.
        long fileSize = magicAndSize + headerBytes.length + subFile.size();
        for (int i = 0; i < 8; i++) {
            headerBytes[4 + i] = (byte) (fileSize >>> (8 * (7 - i)));
        }
        f.write(headerBytes);
        f.write(subFile.toByteArray());
        return file.toByteArray();
    }

    /** One tile: the zoom table (every way from zoom 0 on), then the ways relative to its corner. */
    private static byte[] tile(List<Object[]> ways, double tileLat, double tileLon) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zoom table has a row for each zoom level from 0 to 21, holding POI and way counts.
        // Zoom 0 lists every way, and the later rows add none, so all ways show from zoom 0 on.
        unsigned(out, 0);
        unsigned(out, ways.size());
        for (int zoom = 1; zoom <= 21; zoom++) {
            unsigned(out, 0);
            unsigned(out, 0);
        }
        unsigned(out, 0); // first way offset: no POIs in between
        for (Object[] way : ways) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The two 0xFF bytes mark every sub-tile. The next byte packs 5 into the high nibble
            // and one tag into the low nibble, followed by the tag's index.
            data.write(0xFF);
            data.write(0xFF);
            data.write((5 << 4) | 1);
            unsigned(data, (Integer) way[0]);
            // Flag byte announcing a name, which follows as a length-prefixed UTF-8 string.
            data.write(0x80);
            byte[] name = ((String) way[1]).getBytes(StandardCharsets.UTF_8);
            unsigned(data, name.length);
            data.write(name);
            double[][] points = (double[][]) way[2];
            // One coordinate block, then the number of points in it.
            unsigned(data, 1);
            unsigned(data, points.length);
            double lastLat = tileLat;
            double lastLon = tileLon;
            for (double[] p : points) {
                // The first point is a delta from the tile's corner and each later point a delta
                // from the one before, in microdegrees. Every tile carries the full way, so the
                // deltas differ from tile to tile.
                signed(data, microdegrees(p[0]) - microdegrees(lastLat));
                signed(data, microdegrees(p[1]) - microdegrees(lastLon));
                lastLat = p[0];
                lastLon = p[1];
            }
            // Each way is preceded by the byte length of its data.
            unsigned(out, data.size());
            out.write(data.toByteArray());
        }
        return out.toByteArray();
    }

    private static int microdegrees(double degrees) {
        // Rounds to whole millionths of a degree. For example, -33.4460 becomes -33446000.
        return (int) Math.round(degrees * 1e6);
    }

    /**
     * A UTF-8 string preceded by its byte length, encoded by unsigned().
     */
    private static void string(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream length = new ByteArrayOutputStream();
        unsigned(length, bytes.length);
        out.write(length.toByteArray());
        out.write(bytes);
    }

    /**
     * Seven bits per byte, low bits first, with 0x80 set on every byte but the last. For example,
     * 300 is written as 0xAC 0x02.
     */
    private static void unsigned(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /**
     * Like unsigned(), but the last byte holds only 6 bits of the magnitude, and 0x40 marks a
     * negative value. For example, -5 is written as 0x45.
     */
    private static void signed(ByteArrayOutputStream out, int value) {
        int magnitude = Math.abs(value);
        while ((magnitude & ~0x3F) != 0) {
            out.write((magnitude & 0x7F) | 0x80);
            magnitude >>>= 7;
        }
        out.write(value < 0 ? magnitude | 0x40 : magnitude);
    }
}
