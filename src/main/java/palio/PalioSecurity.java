package palio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import palio.config.PalioConfig;

/**
 * What compiled object code may use. The setting security.&lt;instance type&gt;.forbidden lists
 * classes, packages or members ("java.lang.System.exit") that objects of instances of that type
 * may not reference.
 */
public class PalioSecurity {

	/**
	 * The violations of the class file, empty when there are none.
	 */
	public static List<String> canExecuteJavaByteCode(File classFile, String instanceType) throws IOException {
		List<String> errors = new ArrayList<String>();
		String rules = PalioConfig.getSettings().getProperty("security." + instanceType + ".forbidden");
		if (rules == null || rules.trim().length() == 0) {
			return errors;
		}
		Set<String> used = referencedNames(classFile);
		for (String rule : rules.split(",")) {
			rule = rule.trim();
			for (String name : used) {
				if (name.equals(rule) || name.startsWith(rule + ".") || name.startsWith(rule + "$")) {
					errors.add("use of " + name + " is forbidden for instances of type " + instanceType);
					break;
				}
			}
		}
		return errors;
	}

	/**
	 * The classes ("a.b.C") and members ("a.b.C.m") the constant pool of the class refers to.
	 */
	private static Set<String> referencedNames(File classFile) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(classFile));
		try {
			in.readInt(); // magic
			in.readInt(); // version
			int count = in.readUnsignedShort();
			int[] tags = new int[count];
			int[] first = new int[count];
			int[] second = new int[count];
			String[] utf8 = new String[count];
			for (int i = 1; i < count; ++i) {
				tags[i] = in.readUnsignedByte();
				switch (tags[i]) {
					case 1:
						utf8[i] = in.readUTF();
						break;
					case 7: case 8: case 16: case 19: case 20:
						first[i] = in.readUnsignedShort();
						break;
					case 15:
						in.readUnsignedByte();
						first[i] = in.readUnsignedShort();
						break;
					case 3: case 4:
						in.readInt();
						break;
					case 5: case 6:
						in.readLong();
						++i;
						break;
					default: // 9, 10, 11, 12, 17, 18
						first[i] = in.readUnsignedShort();
						second[i] = in.readUnsignedShort();
				}
			}
			Set<String> names = new LinkedHashSet<String>();
			for (int i = 1; i < count; ++i) {
				if (tags[i] == 7) {
					names.add(utf8[first[i]].replace('/', '.'));
				} else if (tags[i] == 9 || tags[i] == 10 || tags[i] == 11) {
					String owner = utf8[first[first[i]]].replace('/', '.');
					names.add(owner + "." + utf8[first[second[i]]]);
				}
			}
			return names;
		} finally {
			in.close();
		}
	}
}
