// Part of the jlibtorrent stand-in (see SessionManager): bencode reading and writing.
package com.frostwire.jlibtorrent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Bencode {

	private final byte[] data;
	private int pos;
	/** Where the top-level dictionary's "info" value starts and ends (for the info hash). */
	int infoStart = -1, infoEnd = -1;

	private Bencode(byte[] data) {
		this.data = data;
	}

	/** Strings come back as byte[], integers as Long, lists as List and dictionaries as Map. */
	static Object decode(byte[] data) {
		Bencode b = new Bencode(data);
		return b.value(0);
	}

	static Bencode parser(byte[] data) {
		return new Bencode(data);
	}

	Object top() {
		return value(0);
	}

	private Object value(int depth) {
		if (pos >= data.length) {
			throw new IllegalArgumentException("bencode: unexpected end");
		}
		byte c = data[pos];
		if (c == 'i') {
			int end = indexOf('e', pos);
			// Long.parseLong also takes integers that bencode forbids, such as i-0e, i03e or i+3e,
			// and the length before a string's colon may likewise carry a sign or leading zeros.
			long v = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
			pos = end + 1;
			return v;
		}
		if (c == 'l') {
			pos++;
			List<Object> list = new ArrayList<>();
			while (data[pos] != 'e') {
				list.add(value(depth + 1));
			}
			pos++;
			return list;
		}
		if (c == 'd') {
			pos++;
			Map<String, Object> map = new LinkedHashMap<>();
			while (data[pos] != 'e') {
				String key = new String((byte[]) value(depth + 1), StandardCharsets.UTF_8);
				int start = pos;
				map.put(key, value(depth + 1));
				if (depth == 0 && key.equals("info")) {
					infoStart = start;
					infoEnd = pos;
				}
			}
			pos++;
			return map;
		}
		if (c >= '0' && c <= '9') {
			int colon = indexOf(':', pos);
			int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
			byte[] s = new byte[len];
			System.arraycopy(data, colon + 1, s, 0, len);
			pos = colon + 1 + len;
			return s;
		}
		throw new IllegalArgumentException("bencode: bad byte at " + pos);
	}

	private int indexOf(char ch, int from) {
		for (int i = from; i < data.length; i++) {
			if (data[i] == ch) {
				return i;
			}
		}
		throw new IllegalArgumentException("bencode: unexpected end");
	}

	static byte[] encode(Object value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encode(value, out);
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static void encode(Object value, ByteArrayOutputStream out) {
		if (value instanceof String) {
			value = ((String) value).getBytes(StandardCharsets.UTF_8);
		}
		if (value instanceof byte[]) {
			byte[] b = (byte[]) value;
			out.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
			out.writeBytes(b);
		} else if (value instanceof Number) {
			out.writeBytes(("i" + ((Number) value).longValue() + "e").getBytes(StandardCharsets.US_ASCII));
		} else if (value instanceof List) {
			out.write('l');
			for (Object o : (List<Object>) value) {
				encode(o, out);
			}
			out.write('e');
		} else {
			out.write('d');
			for (Map.Entry<String, Object> e : new TreeMap<>((Map<String, Object>) value).entrySet()) {
				encode(e.getKey(), out);
				encode(e.getValue(), out);
			}
			out.write('e');
		}
	}
}
