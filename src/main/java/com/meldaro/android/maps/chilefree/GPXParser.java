package com.meldaro.android.maps.chilefree;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that imports each wpt element as a waypoint with the name and cmt text read inside it.
 */
class GPXParser extends DefaultHandler {
	
	// Used to put together strings
	private StringBuffer accumulator = new StringBuffer();
	
	// Values collected during parsing
	private String name;
	private String comment;
	private double lat, lon;
	
	private Context context;
	
	GPXParser(final Context ctx) {
		this.context = ctx;
	}
	
	@Override
	public void characters(final char[] ch, final int start, final int length) {
		// SAX may deliver one text node in several calls, so text is appended here and cleared at
		// each start tag.
		this.accumulator.append(ch, start, length);
	}
	
	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		// Matches on localName, so the parser must be namespace aware; otherwise localName is
		// empty and nothing matches.
		switch (localName) {
			case "name":
				this.name = this.accumulator.toString().trim();
				break;

			case "cmt":
				this.comment = this.accumulator.toString().trim();
				break;

			case "wpt":
				// Add new waypoint
				WaypointManager.importWaypoint(this.context, this.name, this.comment, this.lat, this.lon);
				break;

			default:
				break;
		}
	}
	
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		// Reset string buffer
		this.accumulator.setLength(0);
		
		// A missing or non-numeric lat or lon throws and ends the parse.
		if (localName.equals("wpt")) {
			this.name = "";
			this.comment = "";
			this.lat = Double.parseDouble(attributes.getValue("lat"));
			this.lon = Double.parseDouble(attributes.getValue("lon"));
		}
	}
}
