/*
 * Builds a form submission from fixed name and value pairs and from the indexes of form items,
 * read when buildRequest runs. Pairs with a value are joined as name=value with &, typed text is
 * percent-encoded, and leftover spaces become %20. The result is three strings: 1, the target URL,
 * and for anything but get the payload.
 */
package unnamed;

import java.util.Vector;

final class RequestBuilder {
	private String method;
	private String url;
	/**
	 * Indexes into the vector later passed to buildRequest, which must keep the same order.
	 */
	private Vector paramIndexes;
	private Vector paramList;

	RequestBuilder(String method, String url) {
		this.paramIndexes = new Vector(1);
		this.paramList = new Vector(1);
		this.method = method;
		this.url = url;
	}

	public final void addParamIndex(int itemIndex) {
		this.paramIndexes.addElement(new Integer(itemIndex));
	}
	
	public final void addParam(QueryParam formInput) {
		this.paramList.addElement(formInput);
	}

	public final String[] buildRequest(Vector activeItems) {
		String payload = "";
		String[] request = new String[3];

		for (int i = 0; i < this.paramList.size(); i++) {
			QueryParam queryParam = (QueryParam)this.paramList.elementAt(i);
			// Empty or null values are left out, and fixed values are not encoded.
			if (queryParam.value != null && queryParam.value.length() > 0) {
				if (payload.length() != 0) { payload = payload + "&"; }
				payload += queryParam.name + "=" + queryParam.value;
			}
		}
		
		// Add form item params
		for (int itemNum = 0; itemNum < this.paramIndexes.size(); itemNum++) {
			FormItem item = (FormItem)activeItems.elementAt(((Integer)this.paramIndexes.elementAt(itemNum)).intValue());
			if (item.kind == 4) { // FORM
				FormField field = item.inputField;
				if (field.value != null && field.value.length() > 0) {
					if (payload.length() != 0) { payload += "&"; }
					payload += field.name + "=" + encode(field.value);
				}
			} else {
				if (item.kind == 6) { // COMBO
					ScrollList list = item.listItem;
					// Sends the marked choice, not the one under the cursor.
					ChoiceItem choice = (ChoiceItem)list.items.elementAt(list.markIndex);
					if (choice.value != null && choice.value.length() > 0) {
						if (payload.length() != 0) { payload += "&"; }
						payload += list.label + "=" + choice.value;
					}
				} else {
					if (item.kind == 3) { // CHECK
						NamedFlag param = item.checkBox;
						// A checked box sends name=on; an unchecked one is omitted.
						if (param.enabled) {
							if (payload.length() != 0) { payload += "&"; }
							payload += param.name + "=on";
						}
					} else {
						if (item.kind == 8) { // TEXT
							WrappedText param = item.textBox;
							if (param.text != null && param.text.length() > 0) {
								if (payload.length() != 0) { payload += "&"; }
								payload += param.name + "=" + encode(param.text);
							}
						} else {
							if (item.kind == 2) { // LINK
								LabelRow param = item.buttonItem;
								if (param.label != null && param.label.length() > 0 && param.text != null && param.text.length() > 0) {
									if (payload.length() != 0) { payload += "&"; }
									payload += param.label + "=" + param.text;
								}
							}
						}
					}
				}
			}
		}

		// Typed values are encoded above; here the spaces left in the page's own names and values are.
		payload = AppUtil.replaceAll(payload, " ", "%20");
		
		request[0] = "1";
		// Compared case-sensitively, so only exactly get puts the payload in the URL, url /s with
		// q=a giving /s?q=a, and an empty payload still leaves a trailing ?. Anything else puts
		// the payload in the third slot.
		if (this.method.equals("get")) {
			request[1] = this.url + "?" + payload;
			return request;
		}
		request[1] = this.url;
		request[2] = payload;

		return request;
	}

	/** Percent-encodes every ASCII character of a typed value but letters, digits and -_.!~*'(). */
	private static String encode(String value) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Or-ing 32 folds upper-case letters into the lower-case range: A (65) becomes 97, a.
			// Characters above 127 pass through unencoded.
			if (c > 127 || Character.isDigit(c) || (c | 32) >= 'a' && (c | 32) <= 'z' || "-_.!~*'()".indexOf(c) != -1) {
				out.append(c);
			} else {
				// Adding 256 forces three hex digits, of which the last two are kept: a space, 32,
				// gives 120 and so %20.
				out.append('%').append(Integer.toHexString(c + 256).substring(1).toUpperCase());
			}
		}
		return out.toString();
	}
}
