/*
 * Part of the navigation server stand-in (see NavServer): the data of its town, read from town.txt
 * beside this file: one record a line, fields separated by '|', # starts a comment.
 */
package navserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The records of the town, by kind (the first field of each line). */
public class Town {

	private final Map<String, List<String[]>> records = new HashMap<String, List<String[]>>();

	static Town load() {
		Town town = new Town();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					Town.class.getResourceAsStream("town.txt"), "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					String[] fields = line.split("\\|", -1);
					List<String[]> list = town.records.get(fields[0]);
					if (list == null) {
						list = new ArrayList<String[]>();
						town.records.put(fields[0], list);
					}
					list.add(fields);
				}
			}
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("town.txt: " + e);
		}
		return town;
	}

	/** The records of a kind, each as its fields (field 0 is the kind). */
	public List<String[]> all(String kind) {
		List<String[]> list = records.get(kind);
		return list != null ? list : new ArrayList<String[]>();
	}

	/** The text of a "text|name|..." record, with \n for line breaks. */
	public String text(String name) {
		List<String[]> texts = all("text");
		for (int i = 0; i < texts.size(); i++) {
			if (texts.get(i)[1].equals(name)) {
				return texts.get(i)[2].replace("\\n", "\n");
			}
		}
		return null;
	}
}
