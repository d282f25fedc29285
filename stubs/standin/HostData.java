/* Stand-in data of the Rice host (KIM principals, groups and permissions ...), loaded from the one data file standin/host-data.txt. */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HostData {
	private static List<String[]> rows;

	/** The rows of the given kind, each split on '|', without the kind itself. */
	public static synchronized List<String[]> rows(String kind) {
		if (rows == null) {
			rows = new ArrayList<String[]>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					HostData.class.getResourceAsStream("host-data.txt"), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					if (!line.trim().isEmpty() && !line.startsWith("#")) {
						rows.add(line.trim().split("\\|", -1));
					}
				}
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		List<String[]> found = new ArrayList<String[]>();
		for (String[] row : rows) {
			if (row[0].equals(kind)) {
				String[] values = new String[row.length - 1];
				System.arraycopy(row, 1, values, 0, values.length);
				found.add(values);
			}
		}
		return found;
	}
}
