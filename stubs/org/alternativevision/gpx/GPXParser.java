/*
 * Stand-in for the gpx-parser library's GPXParser (org.alternativevision.gpx), which no registry
 * serves: a small SAX reader of a GPX file's waypoints and tracks, all segments of a track joined.
 */
package org.alternativevision.gpx;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GPXParser {

    /**
     * Unlike the library, which also reads route elements and point fields such as elevation and
     * time, this stub reads only lat, lon and the name of a waypoint or track point. A name
     * outside any point is dropped.
     */
    public GPX parseGPX(InputStream in) throws Exception {
        final GPX gpx = new GPX();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(in, new DefaultHandler() {
            private final StringBuilder text = new StringBuilder();
            private Track track;
            private Waypoint point;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                text.setLength(0);
                switch (localName) {
                    case "trk":
                        track = new Track();
                        gpx.getTracks().add(track);
                        break;
                    case "wpt":
                    case "trkpt":
                        point = new Waypoint(Double.valueOf(attributes.getValue("lat")),
                                Double.valueOf(attributes.getValue("lon")));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                switch (localName) {
                    case "name":
                        if (point != null) {
                            point.setName(text.toString().trim());
                        }
                        break;
                    case "wpt":
                        gpx.getWaypoints().add(point);
                        point = null;
                        break;
                    case "trkpt":
                        track.getTrackPoints().add(point);
                        point = null;
                        break;
                    case "trk":
                        track = null;
                        break;
                    default:
                        break;
                }
            }
        });
        return gpx;
    }
}
