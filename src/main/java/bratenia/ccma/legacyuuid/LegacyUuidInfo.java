/*
 * Maps a fixed set of known UUIDs to an immutable record holding a major number and a frequency.
 * The public static fromUuid renders the UUID as a string and switches over hard-coded literals.
 * On a match it builds a new instance through the private constructor, which validates both
 * numbers and parses the string back; otherwise it returns null. Equality and hashing depend on
 * the UUID alone, so major and frequency never take part in comparisons.
 */
package bratenia.ccma.legacyuuid;

import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Version and frequency of a known legacy reference comps UUID.
 */
public final class LegacyUuidInfo {
	
	/**
	 * Positive by construction; the table uses values 1 through 11.
	 */
	private final int major;
	/**
	 * Positive by construction; the table uses values from 400 up to 1200.
	 */
	private final int frequency;
	/**
	 * The only field read by equals and hashCode, and it has no accessor.
	 */
	private final UUID uuid;
	
	private LegacyUuidInfo(final int major, final int frequency, final String uuid) {
		// These checks throw IllegalArgumentException on zero, negative or blank input. Every
		// table entry passes positive numbers and a non-blank string, so they only trip if a new
		// entry breaks that rule.
		Preconditions.checkArgument(major > 0);
		Preconditions.checkArgument(frequency > 0);
		Preconditions.checkArgument(!StringUtils2.isBlank(uuid));
		
		this.major = major;
		this.frequency = frequency;
		// The string always comes from UUID.toString in fromUuid, so parsing it back yields a UUID
		// equal to the one that was looked up.
		this.uuid = UUID.fromString(uuid);
	}
	
	public int major() { return major; }
	
	public int frequency() { return frequency; }
	
	/**
	 * Only the uuid field is compared, so two instances with the same UUID are equal even if their
	 * major or frequency differed. A null argument or another type fails the instanceof test and
	 * gives false.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof LegacyUuidInfo)
			return ObjectUtils.equal(uuid, ((LegacyUuidInfo)other).uuid);
		return false;
	}
	/**
	 * Consistent with equals because it is derived only from uuid; the constant offset shifts
	 * every hash equally, so equal objects still hash alike.
	 */
	@Override 
	public int hashCode() { return uuid.hashCode() + 13; } //non-unique
	
	/**
	 * A null result means the UUID is not in the table, so callers must check for null before
	 * reading major or frequency.
	 */
	public static LegacyUuidInfo fromUuid(UUID uuid) {
		
		// Fails with NullPointerException before toString could be called on null.
		Preconditions.checkNotNull(uuid);
		
		// UUID.toString produces lowercase hex in 8-4-4-4-12 groups, which is how every case label
		// is written, so matching the string matches the UUID exactly.
		String str = uuid.toString();
		
		// Java rejects duplicate case labels, so each UUID maps to exactly one pair, but the same
		// pair can appear under several UUIDs.
		switch (str) {
			// Major 1 spans three runs of five entries, each going from 400 to 800 in steps of
			// 100, so three different UUIDs all yield (1, 400).
			case "8d832048-58fa-deb3-9a1d-53f245f12d92": return new LegacyUuidInfo(1, 400, str);
			case "1b88a7f6-2bd0-924b-f661-8b52639efa6f": return new LegacyUuidInfo(1, 500, str);
			case "24af2d9a-4ec9-02d0-9e94-ceb6dcb02b6e": return new LegacyUuidInfo(1, 600, str);
			case "be124b03-dabf-aa03-7a20-0ca734829f44": return new LegacyUuidInfo(1, 700, str);
			case "44ee1a5c-b716-3878-ae1d-c17bcfd36f2a": return new LegacyUuidInfo(1, 800, str);
			case "bc32fe96-93c8-a450-00d7-98f5950ff449": return new LegacyUuidInfo(1, 400, str);
			case "467cb36a-545d-df01-582b-49b67efade89": return new LegacyUuidInfo(1, 500, str);
			case "7ab60eba-be08-df81-8e8e-9adb6e625ea1": return new LegacyUuidInfo(1, 600, str);
			case "d09bfd63-44cf-4fcc-8b63-929d97770068": return new LegacyUuidInfo(1, 700, str);
			case "c02c6d3e-d106-a17a-848c-69e871c8366a": return new LegacyUuidInfo(1, 800, str);
			case "01a4964d-a469-0aab-45d7-937039f289cb": return new LegacyUuidInfo(1, 400, str);
			case "9f7f5318-c39c-7fd2-91b2-645581ea464f": return new LegacyUuidInfo(1, 500, str);
			case "6ea9247f-4b02-4262-1b4d-40d3a0104be1": return new LegacyUuidInfo(1, 600, str);
			case "b89199a3-d1b3-7fde-581b-6b6677515233": return new LegacyUuidInfo(1, 700, str);
			case "9f4927dd-0887-df05-5ece-37c249b56a09": return new LegacyUuidInfo(1, 800, str);
			// Major 2 repeats the same layout as major 1: three runs of 400 to 800, fifteen
			// entries in all.
			case "ebb73fed-69b0-b046-801b-906c96e2ca58": return new LegacyUuidInfo(2, 400, str);
			case "c7140976-68ad-32b3-f2b6-e796da2cbc1d": return new LegacyUuidInfo(2, 500, str);
			case "6abd77c2-86d2-172f-754b-954609c3b59e": return new LegacyUuidInfo(2, 600, str);
			case "80686a9b-db2a-7b77-8c34-99696de3bf22": return new LegacyUuidInfo(2, 700, str);
			case "7f868bd9-1673-c8b8-77f9-2d6a39a4c76d": return new LegacyUuidInfo(2, 800, str);
			case "2d113127-3037-87c0-8f32-b098630e051b": return new LegacyUuidInfo(2, 400, str);
			case "b21e0af4-852c-c1e5-d2b0-e91130947286": return new LegacyUuidInfo(2, 500, str);
			case "7ce2dab2-a81f-7506-76db-d4f53501d012": return new LegacyUuidInfo(2, 600, str);
			case "2298685e-06d9-feb4-3285-ee641b9f834b": return new LegacyUuidInfo(2, 700, str);
			case "d21bc442-18d9-8c57-c61d-fa45e17b77b7": return new LegacyUuidInfo(2, 800, str);
			case "0e542dac-9158-d559-5fe7-0166d3a8adfe": return new LegacyUuidInfo(2, 400, str);
			case "958e5798-9af0-6a09-781e-6d0be5f604b3": return new LegacyUuidInfo(2, 500, str);
			case "69339e1a-d68b-8251-ed7b-0b9ad23bc93d": return new LegacyUuidInfo(2, 600, str);
			case "c0f20826-3a74-7415-15c4-62cb12c50f43": return new LegacyUuidInfo(2, 700, str);
			case "24f6ab36-f824-9195-d0c3-aeadbfd0f6ca": return new LegacyUuidInfo(2, 800, str);
			// Majors 3 through 9 each have a single run of 400 to 800.
			case "5f082826-ac37-1b04-f3eb-9b1c6cca2c1a": return new LegacyUuidInfo(3, 400, str);
			case "ced89a28-4879-bad2-870f-abe29029d096": return new LegacyUuidInfo(3, 500, str);
			case "66a12847-a505-1689-abaf-fe72f926cd12": return new LegacyUuidInfo(3, 600, str);
			case "9b0558be-2faf-e1ba-ac5b-add5a9fee46c": return new LegacyUuidInfo(3, 700, str);
			case "0ff54ffb-723a-c598-9628-42a3461618b9": return new LegacyUuidInfo(3, 800, str);
			case "d2485d0c-5216-5238-57e6-93a1fdd5ebb0": return new LegacyUuidInfo(4, 400, str);
			case "940d2ed5-7683-f301-73b9-ea98984cddde": return new LegacyUuidInfo(4, 500, str);
			case "c069fdd7-8227-1bef-800c-66c01918c3d2": return new LegacyUuidInfo(4, 600, str);
			case "3c9f2ca7-b860-701b-4840-043da5cd1414": return new LegacyUuidInfo(4, 700, str);
			case "87ae0d8e-35d5-3461-d2e6-72c654bab4c0": return new LegacyUuidInfo(4, 800, str);
			case "97192580-a28e-c72b-2686-783e9c921463": return new LegacyUuidInfo(5, 400, str);
			case "9a5f32f9-f9db-9376-ce13-d88d58314400": return new LegacyUuidInfo(5, 500, str);
			case "4f1a0dcd-481f-b72c-d5ea-cfaccaac86ae": return new LegacyUuidInfo(5, 600, str);
			case "9e1db906-ef1e-c129-34bd-4587b60cb239": return new LegacyUuidInfo(5, 700, str);
			case "93547cdd-5dae-0f58-dcc9-b11c59e23b79": return new LegacyUuidInfo(5, 800, str);
			case "d523e99a-8309-5051-0e9c-e16f1850a106": return new LegacyUuidInfo(6, 400, str);
			case "45004a8c-63e2-318f-5fc2-696cba723768": return new LegacyUuidInfo(6, 500, str);
			case "61f4e049-2ce4-2e76-a4b9-f2b338f41408": return new LegacyUuidInfo(6, 600, str);
			case "fe28d573-109d-38ac-6307-8ae876321f31": return new LegacyUuidInfo(6, 700, str);
			case "157a8e3b-6fc3-a40d-e849-17a188db146f": return new LegacyUuidInfo(6, 800, str);
			case "7375ea3f-f3c0-4cf5-e3d1-c916b3f9499c": return new LegacyUuidInfo(7, 400, str);
			case "4cee320d-2b6e-3d51-0821-6e098066300e": return new LegacyUuidInfo(7, 500, str);
			case "318006fc-c2bd-7e0d-95b0-c9ade10a0538": return new LegacyUuidInfo(7, 600, str);
			case "0fb65530-fcce-1420-2b21-d8ca1cdf74f6": return new LegacyUuidInfo(7, 700, str);
			case "97246036-13fd-64c7-70b0-47f0f800b53a": return new LegacyUuidInfo(7, 800, str);
			case "78cca54a-210b-7a3f-66f1-ec3f8fce66a3": return new LegacyUuidInfo(8, 400, str);
			case "93421ef7-fca2-5cc5-426e-7bf70555a2bd": return new LegacyUuidInfo(8, 500, str);
			case "a32faf66-163b-9c5e-e1aa-28978e905432": return new LegacyUuidInfo(8, 600, str);
			case "364ee0f4-e7cb-4b03-9b5a-7b907ea02d30": return new LegacyUuidInfo(8, 700, str);
			case "30948367-4b12-7de3-57c4-199aea41e209": return new LegacyUuidInfo(8, 800, str);
			case "e7e47c86-9042-dab8-4888-7e79ad306941": return new LegacyUuidInfo(9, 400, str);
			case "23f56124-1aef-f230-e8c5-47f9afcdd036": return new LegacyUuidInfo(9, 500, str);
			case "623cb035-10e3-ae00-abd9-701ae049803e": return new LegacyUuidInfo(9, 600, str);
			case "7c0b26d4-d6f6-920e-4df4-c3d256174972": return new LegacyUuidInfo(9, 700, str);
			case "a32ea188-eac6-f2ed-007f-da5aa46fb171": return new LegacyUuidInfo(9, 800, str);
			// Major 10 starts at 500, so no UUID yields major 10 with frequency 400.
			case "7056af72-da57-026d-8361-609f6fe82cfc": return new LegacyUuidInfo(10, 500, str);
			case "dd8c21b3-56ef-88e3-ffbb-8938e0c089bb": return new LegacyUuidInfo(10, 600, str);
			case "a5f7f8cc-5ebe-8716-f7ec-886ef3dd7500": return new LegacyUuidInfo(10, 700, str);
			case "912dfb12-4c41-00d0-3c17-2c05203b7ca6": return new LegacyUuidInfo(10, 800, str);
			// Major 11 has twelve entries. Its first seven (750 to 1200) are the only frequencies
			// above 800 or off the 100 step, such as 750, 850 and 950. A plain 400 to 800 run
			// follows them.
			case "edc17d28-7946-8ea2-db42-3f8195433e80": return new LegacyUuidInfo(11, 750, str);
			case "dad27268-5f5c-3d2a-3844-14f8714f540e": return new LegacyUuidInfo(11, 850, str);
			case "0f7a9927-0c68-5f66-2702-19be66e103eb": return new LegacyUuidInfo(11, 900, str);
			case "7ec76bc0-5098-a483-a080-27ec60167ca7": return new LegacyUuidInfo(11, 950, str);
			case "596af9a9-8d77-708a-5972-2148e5d7de13": return new LegacyUuidInfo(11, 1000, str);
			case "694061b7-f987-81fb-209f-402076c93609": return new LegacyUuidInfo(11, 1100, str);
			case "4e8f6f36-217f-f807-5620-419c84289c70": return new LegacyUuidInfo(11, 1200, str);
			case "ac97d7d0-690e-510e-7868-bb515d918f82": return new LegacyUuidInfo(11, 400, str);
			case "28596dfd-0707-e904-7ef9-528c206db746": return new LegacyUuidInfo(11, 500, str);
			case "e1ae9781-3ad4-3330-d46d-58ea261e514c": return new LegacyUuidInfo(11, 600, str);
			case "555e6525-4ee9-aff1-b39a-93b79bdb5072": return new LegacyUuidInfo(11, 700, str);
			case "888adbbb-69af-dd01-4903-a04aaabe1704": return new LegacyUuidInfo(11, 800, str);
		
			// Reached for any UUID not listed above, for example a digest of an unrecognised
			// compound set.
			default: return null;
		}
	}
}
