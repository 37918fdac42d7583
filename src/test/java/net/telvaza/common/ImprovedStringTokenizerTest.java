/*
 * Checks that runs of white space and any leading or trailing space separate tokens, and that
 * quoted spaces stay inside a token, even in the middle of it, while the quotes themselves are
 * dropped.
 */
package net.telvaza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImprovedStringTokenizerTest {

	@Test
	void quotedPartsKeepTheirSpaces() {
		ImprovedStringTokenizer st = new ImprovedStringTokenizer(" port=1  \"config=my file.json\" -Jname=\"a b\" ");
		List<String> tokens = new ArrayList<>();
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}
		assertEquals(List.of("port=1", "config=my file.json", "-Jname=a b"), tokens);
	}
}
