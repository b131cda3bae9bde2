/*
 * Holds the program's message and label texts as public static String fields, each set while the
 * class initializes: most pass a literal through decryptString, which XORs every character with a
 * value picked by the character's position, and one run of fields passes literals through decode,
 * which hands its argument back unchanged. After the fields, the translator field asks Manager for
 * a Translate object, using a class looked up by name through loadClass. A static block then, if
 * that lookup gave a non-null object, walks the declared fields of the class held in decoderClass
 * and stores translator.textOf(field name, current value) into each String one. The translate
 * overloads fill the {n} placeholders of a pattern through MessageFormat and use none of this
 * state. Correct behaviour rests on Java running static initializers in textual order: field
 * initializers from the top down, then translator, then the static block.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/**
 * Package-private class with only static members and no declared constructor. Its public fields
 * can therefore be named only by code in this package, or reached through reflection.
 */
class ErrorMessages {
	/**
	 * Static initializers run once, top to bottom, when the class is first initialized. Each
	 * decryptString call here therefore runs exactly once, and its result stays in the field until
	 * something assigns the field again.
	 */
	public static String ROOT_VERSION = decryptString("");
	/**
	 * Set straight from a literal without passing through decryptString, so its text is used
	 * exactly as written in the source.
	 */
	public static String SB_VERSION = "";
	/**
	 * Built by plain concatenation at the moment this initializer runs, after the two fields above
	 * already hold their values. It is computed only once, so assigning ROOT_VERSION or SB_VERSION
	 * later, reflectively or otherwise, does not change this field.
	 */
	public static String CONFIG_VERSION = ROOT_VERSION + " " + SB_VERSION;

	/**
	 * None of these fields is final, so any code in the package can assign them. Field.set, as
	 * used in the static block, throws IllegalAccessException on a static final field, so making
	 * one of these final would break any reflective assignment aimed at it.
	 */
	public static String EXCEPTION_REJECTING_CALL = decryptString("");
	public static String OBJECT_EXPORT_BANNED = decryptString("");
	public static String OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED = decryptString("");
	public static String NO_SPI_SOCKET_MANAGER = decryptString("");
	public static String NO_SPI_DES = decryptString("");
	public static String NO_SPI_LICENSE = decryptString("");
	public static String NO_SPI_THREAD_MANAGER = decryptString("");
	public static String NO_LICENSE = decryptString("");
	public static String BAD_LICENSE = decryptString("");
	public static String EXPIRED_LICENSE = decryptString("");
	/**
	 * Used to build the RuntimeException message in the static block. Because this initializer
	 * comes earlier in the text than that block, the field already holds its text by the time the
	 * block can fail.
	 */
	public static String INTERNAL_ERROR_TRANSLATING = decryptString("");
	public static String RPC_LISTENER_STARTED = decryptString("");
	public static String REM_OR_TS = decryptString("");

	/**
	 * Description texts kept apart from the error messages. They are still plain mutable String
	 * fields and are set the same way as the fields above.
	 */
	public static String LOGGER_THREAD_DESC = decryptString("");
	public static String NATIVE_INIT_THREAD_DESC = decryptString("");
	public static String PONG_THREAD_DESC = decryptString("");
	public static String CID_RH_THREAD_DESC = decryptString("");
	public static String RH_THREAD_DESC = decryptString("");


	/**
	 * Has no initializer and starts as null. The translator initializer stores Translate.class
	 * here when it finds null, and the static block reads whatever value is here at the moment it
	 * runs. An initializer on this declaration would run before both of them, because it comes
	 * first in the text.
	 */
	static Class decoderClass;
	/**
	 * Fields named only by a number and a trailing L. They are set one after another in
	 * declaration order, and the numbering carries no meaning for the code in this class. Nothing
	 * here looks them up by number, and no code here reads them at all.
	 */
	public static String _5L = decryptString("");
	public static String _12L = decryptString("");
	public static String _14L = decryptString("");
	public static String _32L = decryptString("");
	public static String _33L = decryptString("");
	public static String _58L = decryptString("");
	public static String _59L = decryptString("");
	public static String _64L = decryptString("");
	public static String _65L = decryptString("");
	public static String _67L = decryptString("");
	public static String _68L = decryptString("");
	public static String _69L = decryptString("");
	public static String _70L = decryptString("");
	public static String _71L = decryptString("");
	public static String _86L = decryptString("");
	public static String _89L = decryptString("");
	public static String _100L = decryptString("");
	public static String _101L = decryptString("");
	public static String _102L = decryptString("");
	public static String _103L = decryptString("");
	public static String _109L = decryptString("");
	public static String _111L = decryptString("");
	public static String _230L = decryptString("");
	public static String _231L = decryptString("");
	public static String _232L = decryptString("");
	public static String _233L = decryptString("");
	public static String _234L = decryptString("");
	public static String _240L = decryptString("");
	public static String _995L = decryptString("");
	public static String _996L = decryptString("");
	public static String _997L = decryptString("");
	public static String _998L = decryptString("");
	public static String _1001L = decryptString("");
	public static String _1056L = decryptString("");
	public static String _1057L = decryptString("");
	public static String _1058L = decryptString("");
	public static String _1059L = decryptString("");
	public static String _1060L = decryptString("");
	public static String _1061L = decryptString("");
	public static String _1062L = decryptString("");
	public static String _1064L = decryptString("");
	public static String _1067L = decryptString("");
	public static String _1069L = decryptString("");
	public static String _1070L = decryptString("");
	public static String _1114L = decryptString("");
	public static String _1115L = decryptString("");
	public static String _1150L = decryptString("");
	public static String _1151L = decryptString("");
	public static String _1152L = decryptString("");
	public static String _1153L = decryptString("");
	public static String _1154L = decryptString("");
	public static String _2202L = decryptString("");
	public static String _2250L = decryptString("");
	public static String _2401L = decryptString("");
	public static String _2402L = decryptString("");
	public static String _2404L = decryptString("");
	public static String _1200L = decryptString("");
	public static String _1201L = decryptString("");
	public static String _1203L = decryptString("");
	public static String _1204L = decryptString("");
	public static String _1205L = decryptString("");
	public static String _1206L = decryptString("");
	public static String _1209L = decryptString("");
	public static String _1210L = decryptString("");
	public static String _1211L = decryptString("");
	public static String _1212L = decryptString("");
	public static String _1213L = decryptString("");
	public static String _1214L = decryptString("");
	public static String _1216L = decryptString("");
	public static String _1217L = decryptString("");
	public static String _1218L = decryptString("");
	public static String _1219L = decryptString("");
	public static String _1220L = decryptString("");
	public static String _1221L = decryptString("");
	public static String _1222L = decryptString("");
	public static String _1223L = decryptString("");
	public static String _1225L = decryptString("");
	public static String _1226L = decryptString("");
	public static String _1228L = decryptString("");
	public static String _1229L = decryptString("");
	public static String _1230L = decryptString("");
	public static String _1231L = decryptString("");
	public static String _1232L = decryptString("");
	public static String _1233L = decryptString("");
	public static String _1234L = decryptString("");
	public static String _1235L = decryptString("");
	public static String _1236L = decryptString("");
	public static String _1237L = decryptString("");
	public static String _1238L = decryptString("");



	/**
	 * Same pattern with a different name prefix. The numeric suffixes skip some values (for
	 * example, no field ends in 1339), and nothing in this class relies on the numbers being
	 * contiguous.
	 */
	public static String textValue1239 = decryptString("");
	public static String textValue1240 = decryptString("");
	public static String textValue1241 = decryptString("");
	public static String textValue1242 = decryptString("");
	public static String textValue1243 = decryptString("");
	public static String textValue1244 = decryptString("");
	public static String textValue1245 = decryptString("");
	public static String textValue1300 = decryptString("");
	public static String textValue1301 = decryptString("");
	public static String textValue1302 = decryptString("");
	public static String textValue1303 = decryptString("");
	public static String textValue1304 = decryptString("");
	public static String textValue1305 = decryptString("");
	public static String textValue1306 = decryptString("");
	public static String textValue1307 = decryptString("");
	public static String textValue1308 = decryptString("");
	public static String textValue1309 = decryptString("");
	public static String textValue1310 = decryptString("");
	public static String textValue1311 = decryptString("");
	public static String textValue1312 = decryptString("");
	public static String textValue1313 = decryptString("");
	public static String textValue1314 = decryptString("");
	public static String textValue1315 = decryptString("");
	public static String textValue1316 = decryptString("");
	public static String textValue1317 = decryptString("");
	public static String textValue1318 = decryptString("");
	public static String textValue1319 = decryptString("");
	public static String textValue1320 = decryptString("");
	public static String textValue1321 = decryptString("");
	public static String textValue1322 = decryptString("");
	public static String textValue1323 = decryptString("");
	public static String textValue1324 = decryptString("");
	public static String textValue1325 = decryptString("");
	public static String textValue1326 = decryptString("");
	public static String textValue1327 = decryptString("");
	public static String textValue1328 = decryptString("");
	public static String textValue1329 = decryptString("");
	public static String textValue1330 = decryptString("");
	public static String textValue1331 = decryptString("");
	public static String textValue1332 = decryptString("");
	public static String textValue1333 = decryptString("");
	public static String textValue1334 = decryptString("");
	public static String textValue1335 = decryptString("");
	public static String textValue1336 = decryptString("");
	public static String textValue1337 = decryptString("");
	public static String textValue1338 = decryptString("");
	public static String textValue1340 = decryptString("");
	public static String textValue1341 = decryptString("");
	public static String textValue1342 = decryptString("");
	public static String textValue1343 = decryptString("");
	public static String textValue1344 = decryptString("");
	public static String textValue1345 = decryptString("");
	public static String textValue1346 = decryptString("");
	public static String textValue1347 = decryptString("");
	public static String textValue1348 = decryptString("");
	public static String textValue1349 = decryptString("");
	public static String textValue1350 = decryptString("");
	public static String textValue1351 = decryptString("");
	public static String textValue1352 = decryptString("");
	public static String textValue1353 = decryptString("");
	public static String textValue1354 = decryptString("");
	public static String textValue1355 = decryptString("");
	public static String textValue1356 = decryptString("");
	public static String textValue1357 = decryptString("");
	public static String textValue1358 = decryptString("");
	public static String textValue1359 = decryptString("");
	public static String textValue1360 = decryptString("");
	public static String textValue1361 = decryptString("");
	public static String textValue1362 = decryptString("");
	public static String textValue1363 = decryptString("");
	public static String textValue1364 = decryptString("");
	public static String textValue1365 = decryptString("");
	public static String textValue1366 = decryptString("");
	public static String textValue1367 = decryptString("");
	public static String textValue1368 = decryptString("");
	public static String textValue1369 = decryptString("");
	public static String textValue1370 = decryptString("");
	public static String textValue1371 = decryptString("");
	public static String textValue1372 = decryptString("");
	public static String textValue1373 = decryptString("");
	public static String textValue1374 = decryptString("");
	public static String textValue1375 = decryptString("");
	public static String textValue1376 = decryptString("");
	public static String textValue1377 = decryptString("");
	public static String textValue1378 = decryptString("");
	public static String textValue1379 = decryptString("");
	public static String textValue1380 = decryptString("");
	public static String textValue1381 = decryptString("");
	public static String textValue1382 = decryptString("");
	public static String textValue1383 = decryptString("");
	public static String textValue1384 = decryptString("");
	public static String textValue1385 = decryptString("");
	public static String textValue1386 = decryptString("");
	public static String textValue1387 = decryptString("");




    // Message texts, decoded when the class is loaded
    public  static String stringText1388 = decryptString("");
    /**
     * The numbering jumps from 1395 to 1459 and from 1460 to 1700. The gaps do not matter, because
     * each field is declared and set on its own.
     */
    public  static String stringText1389 = decryptString("");
    public  static String stringText1390 = decryptString("");
    public  static String stringText1391 = decryptString("");
    public  static String stringText1392 = decryptString("");
    public  static String stringText1393 = decryptString("");
    public  static String stringText1394 = decryptString("");
    public  static String stringText1395 = decryptString("");
    public  static String stringText1459 = decryptString("");
    public  static String stringText1460 = decryptString("");
    public  static String stringText1700 = decryptString("");
    public  static String stringText1701 = decryptString("");
    public  static String stringText1702 = decryptString("");
    public  static String stringText1703 = decryptString("");
    public  static String stringText1704 = decryptString("");
    public  static String stringText1705 = decryptString("");
    public  static String stringText1706 = decryptString("");
    public  static String stringText1707 = decryptString("");
    public  static String stringText1708 = decryptString("");
    public  static String stringText1709 = decryptString("");
    public  static String stringText1710 = decryptString("");
    public  static String stringText1711 = decryptString("");
    public  static String stringText1712 = decryptString("");
    public  static String stringText1713 = decryptString("");
    public  static String stringText1714 = decryptString("");
    public  static String stringText1715 = decryptString("");
    public  static String stringText1716 = decryptString("");
    public  static String stringText1717 = decryptString("");
    public  static String stringText1718 = decryptString("");
    public  static String stringText1719 = decryptString("");
    public  static String stringText1720 = decryptString("");
    public  static String stringText1721 = decryptString("");
    public  static String stringText1722 = decryptString("");
    public  static String stringText1723 = decryptString("");
    public  static String stringText1724 = decryptString("");
    public  static String stringText1725 = decryptString("");
    public  static String stringText1726 = decryptString("");
    public  static String stringText1727 = decryptString("");
    public  static String stringText1728 = decryptString("");
    public  static String stringText1730 = decryptString("");
    public  static String stringText1732 = decryptString("");
    public  static String stringText1733 = decryptString("");
    public  static String stringText1734 = decryptString("");
    public  static String stringText1735 = decryptString("");
    public  static String stringText1736 = decryptString("");
    public  static String stringText1737 = decryptString("");
    public  static String stringText1739 = decryptString("");
    public  static String stringText1740 = decryptString("");
    public  static String stringText1741 = decryptString("");
    public  static String stringText1742 = decryptString("");
    public  static String stringText1743 = decryptString("");
    public  static String stringText1744 = decryptString("");
    public  static String stringText1745 = decryptString("");
    public  static String stringText1746 = decryptString("");
    public  static String stringText1747 = decryptString("");
    public  static String stringText1748 = decryptString("");
    public  static String stringText1749 = decryptString("");
    public  static String stringText1750 = decryptString("");
    public  static String stringText1751 = decryptString("");
    public  static String stringText1752 = decryptString("");
    public  static String stringText1753 = decryptString("");
    public  static String stringText1754 = decryptString("");
    public  static String stringText1755 = decryptString("");
    public  static String stringText1756 = decryptString("");
    public  static String stringText1757 = decryptString("");
    public  static String stringText1758 = decryptString("");
    public  static String stringText1759 = decryptString("");
    public  static String stringText1760 = decryptString("");
    public  static String stringText1761 = decryptString("");
    public  static String stringText1762 = decryptString("");
    public  static String stringText1763 = decryptString("");
    public  static String stringText1764 = decryptString("");
    public  static String stringText1765 = decryptString("");
    public  static String stringText1766 = decryptString("");
    public  static String stringText1767 = decryptString("");
    public  static String stringText1768 = decryptString("");
    public  static String stringText1769 = decryptString("");
    public  static String stringText1770 = decryptString("");
    public  static String stringText1771 = decryptString("");
    public  static String stringText1772 = decryptString("");
    public  static String stringText1773 = decryptString("");
    public  static String stringText1774 = decryptString("");
    public  static String stringText1775 = decryptString("");
    public  static String stringText1777 = decryptString("");
    public  static String stringText1778 = decryptString("");
    public  static String stringText1779 = decryptString("");
    public  static String stringText1780 = decryptString("");
    public  static String stringText1781 = decryptString("");
    public  static String stringText1782 = decryptString("");
    public  static String stringText1783 = decryptString("");
    public  static String stringText1784 = decryptString("");
    public  static String stringText1785 = decryptString("");
    public  static String stringText1786 = decryptString("");
    public  static String stringText1787 = decryptString("");
    public  static String stringText1788 = decryptString("");
    public  static String stringText1789 = decryptString("");
    public  static String stringText1790 = decryptString("");
    public  static String stringText1791 = decryptString("");
    public  static String stringText1792 = decryptString("");
    public  static String stringText1793 = decryptString("");
    public  static String stringText1794 = decryptString("");
    public  static String stringText1795 = decryptString("");
    public  static String stringText1796 = decryptString("");
    public  static String stringText1797 = decryptString("");
    public  static String stringText1798 = decryptString("");
    public  static String stringText1799 = decryptString("");
    public  static String stringText1800 = decryptString("");
    public  static String stringText1801 = decryptString("");
    public  static String stringText1802 = decryptString("");
    public  static String stringText1803 = decryptString("");
    public  static String stringText1804 = decryptString("");
    public  static String stringText1805 = decryptString("");
    public  static String stringText1806 = decryptString("");
    public  static String stringText1807 = decryptString("");
    public  static String stringText1808 = decryptString("");
    public  static String stringText1809 = decryptString("");
    public  static String stringText1810 = decryptString("");
    public  static String stringText1811 = decryptString("");
    public  static String stringText1812 = decryptString("");
    public  static String stringText1813 = decryptString("");
    public  static String stringText1814 = decryptString("");



	/**
	 * Resumes the underscore-number-L naming. Each name is just a Java identifier, so a field can
	 * be added or removed without touching any other code in this class.
	 */
	public static String _1815L = decryptString("");
	public static String _1816L = decryptString("");
	public static String _1817L = decryptString("");
	public static String _1818L = decryptString("");
	public static String _1819L = decryptString("");
	public static String _1820L = decryptString("");
	public static String _1821L = decryptString("");
	public static String _1822L = decryptString("");
	public static String _1823L = decryptString("");
	public static String _1824L = decryptString("");
	public static String _1825L = decryptString("");
	public static String _1826L = decryptString("");
	public static String _1827L = decryptString("");
	public static String _1828L = decryptString("");
	public static String _1829L = decryptString("");
	public static String _1830L = decryptString("");
	public static String _1831L = decryptString("");
	public static String _1832L = decryptString("");
	public static String _1898L = decryptString("");
	public static String _1899L = decryptString("");
	public static String _1900L = decryptString("");
	public static String _1901L = decryptString("");
	public static String _1902L = decryptString("");
	public static String _1903L = decryptString("");
	public static String _1904L = decryptString("");
	public static String _1905L = decryptString("");
	public static String _1906L = decryptString("");
	public static String _1907L = decryptString("");
	public static String _1908L = decryptString("");
	public static String _1909L = decryptString("");
	public static String _1910L = decryptString("");
	public static String _1911L = decryptString("");
	public static String _1912L = decryptString("");
	public static String _1913L = decryptString("");
	public static String _6118L = decryptString("");
	/**
	 * Names spell a hexadecimal value with a 0X prefix and an L suffix purely as an identifier. No
	 * code in this class parses the name or turns it back into a number.
	 */
	public static String _0X8000FFFFL = decryptString("");
	public static String _0X80004001L = decryptString("");
	public static String _0X8007000EL = decryptString("");
	public static String _0X80070057L = decryptString("");
	public static String _0X80004002L = decryptString("");
	public static String _0X80004003L = decryptString("");
	public static String _0X80070006L = decryptString("");
	public static String _0X80004004L = decryptString("");
	public static String _0X80004005L = decryptString("");
	public static String _0X80070005L = decryptString("");
	public static String _0X80000001L = decryptString("");
	public static String _0X80000002L = decryptString("");
	public static String _0X80000003L = decryptString("");
	public static String _0X80000004L = decryptString("");
	public static String _0X80000005L = decryptString("");
	public static String _0X80000006L = decryptString("");
	public static String _0X80000007L = decryptString("");
	public static String _0X80000008L = decryptString("");
	public static String _0X80000009L = decryptString("");
	public static String _0X8000000AL = decryptString("");
	public static String _0X80004006L = decryptString("");
	public static String _0X80004007L = decryptString("");
	public static String _0X80004008L = decryptString("");
	public static String _0X80004009L = decryptString("");
	public static String _0X8000400AL = decryptString("");
	public static String _0X8000400BL = decryptString("");
	public static String _0X8000400CL = decryptString("");
	public static String _0X8000400DL = decryptString("");
	public static String _0X8000400EL = decryptString("");
	public static String _0X8000400FL = decryptString("");
	public static String _0X80004010L = decryptString("");
	public static String _0X80004011L = decryptString("");
	public static String _0X80004012L = decryptString("");
	public static String _0X80004013L = decryptString("");
	public static String _0X80004014L = decryptString("");
	public static String _0X80004015L = decryptString("");
	public static String _0X80004016L = decryptString("");
	public static String _0X80004017L = decryptString("");
	public static String _0X80004018L = decryptString("");
	public static String _0X80004019L = decryptString("");
	public static String _0X8000401AL = decryptString("");
	public static String _0X8000401BL = decryptString("");
	public static String _0X8000401CL = decryptString("");
	public static String _0X8000401DL = decryptString("");
	public static String _0X8000401EL = decryptString("");
	public static String _0X8000401FL = decryptString("");
	public static String _0X80004020L = decryptString("");
	public static String _0X80004021L = decryptString("");
	public static String _0X80040000L = decryptString("");
	public static String _0X80040001L = decryptString("");
	public static String _0X80040002L = decryptString("");
	public static String _0X80040003L = decryptString("");
	public static String _0X80040004L = decryptString("");
	public static String _0X80040005L = decryptString("");
	public static String _0X80040006L = decryptString("");
	public static String _0X80040007L = decryptString("");
	public static String _0X80040008L = decryptString("");
	public static String _0X80040009L = decryptString("");
	public static String _0X8004000AL = decryptString("");
	public static String _0X8004000BL = decryptString("");
	public static String _0X8004000CL = decryptString("");
	public static String _0X8004000DL = decryptString("");
	public static String _0X8004000EL = decryptString("");
	public static String _0X8004000FL = decryptString("");
	public static String _0X80040010L = decryptString("");
	public static String _0X80040011L = decryptString("");
	public static String _0X80040012L = decryptString("");
	public static String _0X80040064L = decryptString("");
	public static String _0X80040065L = decryptString("");
	public static String _0X80040066L = decryptString("");
	public static String _0X80040067L = decryptString("");
	public static String _0X80040068L = decryptString("");
	public static String _0X80040069L = decryptString("");
	public static String _0X8004006AL = decryptString("");
	public static String _0X8004006BL = decryptString("");
	public static String _0X8004006CL = decryptString("");
	public static String _0X8004006DL = decryptString("");
	public static String _0X80040110L = decryptString("");
	public static String _0X80040111L = decryptString("");
	public static String _0X80040140L = decryptString("");
	public static String _0X80040150L = decryptString("");
	public static String _0X80040151L = decryptString("");
	public static String _0X80040152L = decryptString("");
	public static String _0X80040153L = decryptString("");
	public static String _0X80040154L = decryptString("");
	public static String _0X80040155L = decryptString("");
	public static String _0X80040170L = decryptString("");
	public static String _0X80040180L = decryptString("");
	public static String _0X80040181L = decryptString("");
	public static String _0X800401A0L = decryptString("");
	public static String _0X800401A1L = decryptString("");
	public static String _0X800401C0L = decryptString("");
	public static String _0X800401C1L = decryptString("");
	public static String _0X800401C2L = decryptString("");
	public static String _0X800401C3L = decryptString("");
	public static String _0X800401C4L = decryptString("");



   // Message texts named after their error codes, decoded when the class loads
   public static String _0X800401C5L = decryptString("");
   public static String _0X800401D0L = decryptString("");
   public static String _0X800401D1L = decryptString("");
   public static String _0X800401D2L = decryptString("");
   public static String _0X800401D3L = decryptString("");
   public static String _0X800401D4L = decryptString("");
   public static String _0X800401E0L = decryptString("");
   public static String _0X800401E1L = decryptString("");
   public static String _0X800401E2L = decryptString("");
   public static String _0X800401E3L = decryptString("");
   public static String _0X800401E4L = decryptString("");
   public static String _0X800401E5L = decryptString("");
   public static String _0X800401E6L = decryptString("");
   public static String _0X800401E7L = decryptString("");
   public static String _0X800401E8L = decryptString("");
   public static String _0X800401E9L = decryptString("");
   public static String _0X800401EAL = decryptString("");
   public static String _0X800401EBL = decryptString("");
   public static String _0X800401ECL = decryptString("");
   public static String _0X800401EDL = decryptString("");
   public static String _0X800401EEL = decryptString("");
   public static String _0X800401EFL = decryptString("");
   public static String _0X800401F0L = decryptString("");
   public static String _0X800401F1L = decryptString("");
   public static String _0X800401F2L = decryptString("");
   public static String _0X800401F3L = decryptString("");
   public static String _0X800401F4L = decryptString("");
   public static String _0X800401F5L = decryptString("");
   public static String _0X800401F6L = decryptString("");
   public static String _0X800401F7L = decryptString("");
   public static String _0X800401F8L = decryptString("");
   public static String _0X800401F9L = decryptString("");
   public static String _0X800401FAL = decryptString("");
   public static String _0X800401FBL = decryptString("");
   public static String _0X800401FCL = decryptString("");
   public static String _0X800401FDL = decryptString("");
   public static String _0X800401FEL = decryptString("");
   public static String _0X800401FFL = decryptString("");
   /**
    * A run whose hexadecimal-style names start 0X0004 rather than 0X8004. The two runs are
    * separate fields, each with its own decryptString call.
    */
   public static String _0X00040000L = decryptString("");
   public static String _0X00040001L = decryptString("");
   public static String _0X00040002L = decryptString("");
   public static String _0X00040100L = decryptString("");
   public static String _0X00040101L = decryptString("");
   public static String _0X00040102L = decryptString("");
   public static String _0X00040130L = decryptString("");
   public static String _0X00040140L = decryptString("");
   public static String _0X00040170L = decryptString("");
   public static String _0X00040171L = decryptString("");
   public static String _0X00040172L = decryptString("");
   public static String _0X00040180L = decryptString("");
   public static String _0X00040181L = decryptString("");
   public static String _0X00040182L = decryptString("");
   public static String _0X000401A0L = decryptString("");
   public static String _0X000401C0L = decryptString("");
   public static String _0X000401E2L = decryptString("");
   public static String _0X000401E4L = decryptString("");
   public static String _0X000401E5L = decryptString("");
   public static String _0X000401E6L = decryptString("");
   public static String _0X000401E7L = decryptString("");
   /**
    * Another run of hexadecimal-style names. _0X00080012L sits among the 0X8008 names but is just
    * another identifier with its own value.
    */
   public static String _0X80080001L = decryptString("");
   public static String _0X80080002L = decryptString("");
   public static String _0X80080003L = decryptString("");
   public static String _0X80080004L = decryptString("");
   public static String _0X80080005L = decryptString("");
   public static String _0X80080006L = decryptString("");
   public static String _0X80080007L = decryptString("");
   public static String _0X80080008L = decryptString("");
   public static String _0X80080009L = decryptString("");
   public static String _0X80080010L = decryptString("");
   public static String _0X80080011L = decryptString("");
   public static String _0X00080012L = decryptString("");
   /**
    * Order of declaration decides only the order in which these initializers run. Since none of
    * them reads another field, reordering them changes no value.
    */
   public static String _0X80020001L = decryptString("");
   public static String _0X80020003L = decryptString("");
   public static String _0X80020004L = decryptString("");
   public static String _0X80020005L = decryptString("");
   public static String _0X80020006L = decryptString("");
   public static String _0X80020007L = decryptString("");
   public static String _0X80020008L = decryptString("");
   public static String _0X80020009L = decryptString("");
   public static String _0X8002000AL = decryptString("");
   public static String _0X8002000BL = decryptString("");
   public static String _0X8002000CL = decryptString("");
   public static String _0X8002000DL = decryptString("");
   public static String _0X8002000EL = decryptString("");
   public static String _0X8002000FL = decryptString("");
   public static String _0X80020010L = decryptString("");
   public static String _0X80020011L = decryptString("");
   public static String _0X80028016L = decryptString("");
   public static String _0X80028018L = decryptString("");
   public static String _0X80028019L = decryptString("");
   public static String _0X8002801CL = decryptString("");
   public static String _0X8002801DL = decryptString("");
   public static String _0X80028027L = decryptString("");
   public static String _0X80028028L = decryptString("");
   public static String _0X80028029L = decryptString("");
   public static String _0X8002802AL = decryptString("");
   public static String _0X8002802BL = decryptString("");
   public static String _0X8002802CL = decryptString("");
   public static String _0X8002802DL = decryptString("");
   public static String _0X8002802EL = decryptString("");
   public static String _0X8002802FL = decryptString("");
   public static String _0X800288BDL = decryptString("");
   public static String _0X800288C5L = decryptString("");
   public static String _0X800288C6L = decryptString("");
   public static String _0X800288CFL = decryptString("");
   public static String _0X80028CA0L = decryptString("");
   public static String _0X80028CA1L = decryptString("");
   public static String _0X80028CA2L = decryptString("");
   public static String _0X80028CA3L = decryptString("");
   public static String _0X80029C4AL = decryptString("");
   public static String _0X80029C83L = decryptString("");
   public static String _0X80029C84L = decryptString("");
   /**
    * Each initializer here calls only decryptString, which keeps no state between calls. Its
    * result therefore depends only on the literal it is given, not on the fields set before it.
    */
   public static String _0X80010001L = decryptString("");
   public static String _0X80010002L = decryptString("");
   public static String _0X80010003L = decryptString("");
   public static String _0X80010004L = decryptString("");
   public static String _0X80010005L = decryptString("");
   public static String _0X80010006L = decryptString("");
   public static String _0X80010007L = decryptString("");
   public static String _0X80010008L = decryptString("");
   public static String _0X80010009L = decryptString("");
   public static String _0X8001000AL = decryptString("");
   public static String _0X8001000BL = decryptString("");
   public static String _0X8001000CL = decryptString("");
   public static String _0X8001000DL = decryptString("");
   public static String _0X8001000EL = decryptString("");
   public static String _0X8001000FL = decryptString("");
   public static String _0X80010010L = decryptString("");
   public static String _0X80010011L = decryptString("");
   public static String _0X80010012L = decryptString("");
   public static String _0X80010100L = decryptString("");
   public static String _0X80010101L = decryptString("");
   public static String _0X80010102L = decryptString("");
   public static String _0X80010103L = decryptString("");
   public static String _0X80010104L = decryptString("");
   public static String _0X80010105L = decryptString("");
   public static String _0X80010106L = decryptString("");
   public static String _0X80010107L = decryptString("");



	/**
	 * A single declaration statement with many declarators: the one public static String modifier
	 * list covers every name through ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, where the semicolon ends
	 * the statement. The declarators are initialized left to right, like separate declarations. To
	 * add a field inside this list, end the previous entry with a comma. A field added after the
	 * semicolon needs its own modifiers.
	 */
	public static String 
		_0X80010108L = decryptString(""), 
		_0X80010109L = decryptString(""), 
		_0X8001010AL = decryptString(""), 
		_0X8001010BL = decryptString(""), 
		_0X8001010CL = decryptString(""), 
		_0X8001010DL = decryptString(""), 
		_0X8001010EL = decryptString(""), 
		_0X8001010FL = decryptString(""), 
		_0X80010110L = decryptString(""), 
		_0X80010111L = decryptString(""), 
		_0X80010112L = decryptString(""), 
		_0X80010113L = decryptString(""), 
		_0X80010114L = decryptString(""), 
		_0X80010115L = decryptString(""), 
		_0X80010116L = decryptString(""), 
		_0X80010117L = decryptString(""), 
		_0X80010118L = decryptString(""), 
		_0X80010119L = decryptString(""), 
		_0X8001011AL = decryptString(""), 
		_0X8001011BL = decryptString(""), 
		_0X8001011CL = decryptString(""), 
		_0X8001011DL = decryptString(""), 
		_0X8001FFFFL = decryptString(""), 
		
		_0X80090001L = decryptString(""),
		_0X80090002L = decryptString(""),
		_0X80090003L = decryptString(""),
		_0X80090004L = decryptString(""),
		_0X80090005L = decryptString(""),
		_0X80090006L = decryptString(""),
		_0X80090007L = decryptString(""),
		_0X80090008L = decryptString(""),
		_0X80090009L = decryptString(""),
		_0X8009000AL = decryptString(""),
		_0X8009000BL = decryptString(""),
		_0X8009000CL = decryptString(""),
		_0X8009000DL = decryptString(""),
		_0X8009000EL = decryptString(""),
		_0X8009000FL = decryptString(""),
		_0X80090010L = decryptString(""),
		_0X80090011L = decryptString(""),
		_0X80090012L = decryptString(""),
		_0X80090013L = decryptString(""),
		_0X80090014L = decryptString(""),
		_0X80090015L = decryptString(""),
		_0X80090016L = decryptString(""),
		_0X80090017L = decryptString(""),
		_0X80090018L = decryptString(""),
		_0X80090019L = decryptString(""),
		_0X8009001AL = decryptString(""),
		_0X8009001BL = decryptString(""),
		_0X8009001CL = decryptString(""),
		_0X8009001DL = decryptString(""),
		_0X8009001EL = decryptString(""),
		_0X8009001FL = decryptString(""),
		_0X80090020L = decryptString(""),
		_0X80090021L = decryptString(""),

		_0X800B0001L = decryptString(""),
		_0X800B0002L = decryptString(""),
		_0X800B0003L = decryptString(""),
		_0X800B0004L = decryptString(""),
		_0X800B0005L = decryptString(""),
		_0X800B0006L = decryptString(""),
		_0X800B0007L = decryptString(""),
		_0X800B0008L = decryptString(""),
		_0X800B0009L = decryptString(""),
		_0X800B000AL = decryptString(""),
		_0X800B000BL = decryptString(""),
		_0X800B0100L = decryptString(""),
		_0X800B0101L = decryptString(""),
		_0X800B0102L = decryptString(""),
		_0X800B0103L = decryptString(""),
		_0X800B0104L = decryptString(""),
		_0X800B0105L = decryptString(""),
		_0X800B0106L = decryptString(""),
		_0X800B0107L = decryptString(""),
		_0X800B0108L = decryptString(""),
		_0X800B0109L = decryptString(""),
		_0X800B010AL = decryptString(""),

		ADVISE_ON_AND_GAVE_EXCEPTION = decryptString(""),
		AFTER_OBJECT_NOT_FOUND = decryptString(""),
		ALL_LOCAL_PORTS_ARE_IN_USE = decryptString(""),
		ARGUMENT_NOT_COM_OBJECT = decryptString(""),

		ARGUMENT_NOT_REMOTE_OBJECT = decryptString(""),

		ARRAYS_OF_TYPE_NOT_SUPPORTED = decryptString(""),
		ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR =
		decryptString(""),
		ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED =
		decryptString(""),
		ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY =
		decryptString(""),
		ATTEMPT_TO_CONSTRUCT_VARIANT_ERROR =
		decryptString(""),
		ATTEMPT_TO_CONSTRUCT_VARIANT_EXCEPTION =
		decryptString(""),
		ATTEMPT_TO_CONVERT_DISPATCH_TO =
		decryptString(""),
		ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ =
		decryptString(""),
		ATTEMPT_TO_INVOKE_METHOD_AFTER_ALL_OBJS_RELEASED =
		decryptString(""),
		ATTEMPT_TO_INVOKE_METHOD_AFTER_RELEASED =
		decryptString(""),
		ATTEMPT_TO_INVOKE_METHOD_BEFORE_VISIBLE =
		decryptString(""),
		ATTEMPT_TO_INVOKE_METHOD_ON_PROPERTY =
		decryptString(""),
		ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ =
		decryptString(""),
		ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD =
		decryptString(""),
		ATTEMPT_TO_MARK_CONNECTION_HANDLER =
		decryptString(""),
		ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ =
		decryptString(""),
		
		ATTEMPT_TO_RELEASE_ALL_TWICE =
		decryptString(""),
		
		ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT =
		decryptString(""),
		ATTEMPT_TO_RELEASE_NON_EXISTENT =
		decryptString(""),
		ATTEMPT_TO_RELEASE_TOO_MANY_TIMES =
		decryptString("");


    /**
     * Back to one declaration per field, all set through decryptString. Alphabetical order here is
     * only a listing order: the initializers do not depend on one another.
     */
    public static String ATTEMPT_TO_SEND_A_REF_TO_A_RELEASED_OBJ = decryptString("");
    public static String ATTEMPT_TO_SET_NATIVE_MODE = decryptString("");
    public static String ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER = decryptString("");
    public static String ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE = decryptString("");
    public static String ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE = decryptString("");
    public static String BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED = decryptString("");
    public static String BEFORE_OBJECT_NOT_FOUND = decryptString("");
    public static String CALL_METHOD_ON_NONEXISTANT_IPID = decryptString("");
    /**
     * Names keep their own spelling, including NONEXISTANT, and renaming one means changing every
     * reference to it across the package.
     */
    public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_BIG_DEC = decryptString("");
    public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_DATE = decryptString("");
    public static String CANNOT_CONVERT_FROM_COM_VT_TO = decryptString("");
    public static String CANNOT_CREATE_INTERNAL_LOG_FILE = decryptString("");
    public static String CANNOT_CREATE_LOG_FILE = decryptString("");
    public static String CANNOT_CREATE_VARIANT_FOR = decryptString("");
    public static String CANNOT_DISPLAY_THIS_OBJECT = decryptString("");
    public static String CANNOT_FIND_CLASS_TO_BUILD_RETURNED_ARRAY = decryptString("");
    public static String CANNOT_FIND_CONTEXT_FOR_IID = decryptString("");
    public static String CANNOT_FIND_INTERFACE_DESC_FOR_THUNK = decryptString("");
    public static String CANNOT_FIND_OBJECT_PROXY = decryptString("");
    public static String CANNOT_FIND_PROXY = decryptString("");
    public static String CANNOT_FIND_PROXY_EXCEPTION = decryptString("");
    public static String CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS = decryptString("");
    public static String CANNOT_GET_JVM_VERSION_INFO = decryptString("");
    public static String CANNOT_GET_LOCAL_HOST = decryptString("");
    public static String CANNOT_GET_LOCAL_HOST_ADDRESSES = decryptString("");
    public static String CANNOT_HANDLE_COM_TYPE = decryptString("");
    public static String CANNOT_HANDLE_GETTING_VARIANT_ERROR = decryptString("");
    public static String CANNOT_HANDLE_GETTING_VARIANT_EXCEPTION = decryptString("");
    /**
     * Kept under the existing spelling DIMENTIONAL. It is a separate field from
     * MULTI_DIMENSIONAL_ARRAYS_NOT_SUPPORTED, declared further down, and the two can hold
     * different texts.
     */
    public static String CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS = decryptString("");
    public static String CANNOT_MAP_MEMID_TO_MEMBER = decryptString("");
    public static String CANNOT_READ_OBJREFS = decryptString("");
    public static String CANNOT_READ_OBJREFS_LOG_MESSAGE = decryptString("");
    public static String CANNOT_READ_VT = decryptString("");
    public static String CANNOT_RECEIVE_CALLS = decryptString("");
    public static String CANNOT_SEND_WITH = decryptString("");
    public static String CANNOT_SUBSCRIBE_TO_EVENTS = decryptString("");
    public static String CANNOT_USE_COM_OBJS = decryptString("");
    public static String CANNOT_USE_NATIVE_CODE_AS_INIT_FAILED = decryptString("");
    public static String CAN_ONLY_CONVERT_SINGLE_ELEMENT_STR_TO_CHARACTER = decryptString("");
    public static String CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO = decryptString("");
    public static String COM_INTERFACE_NOT_SUPPORTED = decryptString("");
    public static String COM_OBJ_REFERENCE_VIA_IID = decryptString("");
    public static String COM_VERSION_NOT_INITIALIZED = decryptString("");
    public static String COM_VERSION_NOT_INITIALIZED_IN_RPC = decryptString("");
    /**
     * An ordinary String field like its neighbours. It has no link to CONFIG_VERSION above, which
     * is built separately from the two version fields.
     */
    public static String CONFIG_BANNER = decryptString("");
    public static String CONNECTION_LISTENER_REJECTED_CONNECTION = decryptString("");
    public static String CONNECTION_POINT_CONTAINER_NOT_DEFINED = decryptString("");
    public static String COOKIE_NOT_DEFINED = decryptString("");
    public static String CREATE_INSTANCE_FAILED = decryptString("");
    public static String CREATE_INSTANCE_EXCEPTION = decryptString("");
    public static String CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID = decryptString("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND = decryptString("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE = decryptString("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE_2 = decryptString("");
    public static String DELIBERATE_EXCEPTION = decryptString("");
    public static String DELIBERATE_EXCEPTION_TO_PRINT_STACK_TRACE = decryptString("");
    public static String DO_NOT_KNOW_HOW_TO_MARSHAL = decryptString("");
    public static String DOMAIN_USER_PASSWORD_INCORRECT = decryptString("");
    public static String ELEMENT_IN_DATE_ARRAY_IS_NULL = decryptString("");
    public static String ERROR_ACTIVATING = decryptString("");
    public static String ERROR_ATTEMPTING_TO_REM_ADD_REF = decryptString("");
    public static String ERROR_CALLING_INITIALIZE_COM = decryptString("");
    public static String ERROR_CLOSING_ALL_CONNECTIONS = decryptString("");
    public static String ERROR_GETTING_PARAMETERS = decryptString("");
    public static String ERROR_INITIALISING_NATIVE_AUTH_SERVICES = decryptString("");
    public static String ERROR_PERFORMING_INITIAL_COMPLEX_PING = decryptString("");
    public static String ERROR_PERFORMING_SIMPLE_PING = decryptString("");
    public static String ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING = decryptString("");
    public static String ERROR_READING_CUSTOM_MARSHALLED_IRECORDINFO = decryptString("");
    public static String ERROR_RELEASING_ALL_OBJ_REFS = decryptString("");
    public static String ERROR_RELEASING_BATCHED_OBJ_REFS = decryptString("");
    public static String ERROR_USING_INTROSPECTION_ON = decryptString("");
    public static String EXCEPTION_INVOKING_MEMBER = decryptString("");
    public static String EXCEPTION_RELEASING_NATIVE_OBJ_REF = decryptString("");
    public static String EXCEPTION_START_OXID_RESOLVER = decryptString("");
    public static String EXPECTED_ACCEPTANCE_BUT_GOT = decryptString("");
    public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT = decryptString("");
    public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT = decryptString("");
    public static String EXPECTED_BIND_BUT_GOT = decryptString("");
    public static String EXPECTED_BIND_ACK_BUT_GOT = decryptString("");
    public static String EXPECTED_BIND_ACK_BUT_RECEIVED_PDU = decryptString("");
    public static String EXPECTED_REQUEST_BUT_GOT = decryptString("");
    public static String EXPECTED_RESPONSE_BUT_GOT = decryptString("");
    public static String EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT = decryptString("");
    public static String FAILED_TO_CONNECT_TO_HOST = decryptString("");
    public static String FAILED_TO_GET_DRAWING_SURFACE_INFO = decryptString("");
    public static String FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION = decryptString("");
    public static String FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY = decryptString("");
    public static String FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY = decryptString("");
    public static String FAILED_TO_RELEASE = decryptString("");
    public static String FIELD_NOT_FOUND_IN_STRUCT_CLASS = decryptString("");


    /**
     * This run calls decode instead of decryptString. decode returns the literal it receives
     * untouched, so these fields hold their source text without the per-character XOR. A literal
     * written for decryptString would come out differently here, and the reverse is also true.
     */
    public static String FIND_CONNECTION_POINT_FAILED_ON = decode("");
    public static String FORWARD_DECLARED_ALL_TYPES_DEFINED = decode("");
    public static String GET_NONEXISTENT_PORT_FROM_STRING_BINDING = decode("");
    public static String HOST_NAME_AND_PORT_NUMBER_MISSING = decode("");
    public static String HOST_UNRECOGNIZED = decode("");
    public static String ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED = decode("");
    public static String ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED = decode("");
    public static String ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED = decode("");
    public static String IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED = decode("");
    public static String IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER = decode("");
    public static String IDISPATCH_INVOKE_ATTEMPT_ON_INVALID_MEMID = decode("");
    public static String IDISPATCH_INVOKE_ERROR_IN_RESPONSE = decode("");
    public static String IDISPATCH_INVOKE_FOR_AN_EVENT = decode("");
    public static String IDISPATCH_INVOKE_GOT_ATTEMPT_TO_INVOKE_MEMBER = decode("");
    public static String IDISPATCH_INVOKE_MEMBER_NOT_FOUND = decode("");
    public static String IDISPATCH_INVOKE_NO_MEMBER_WITH_ID = decode("");
    public static String IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED = decode("");
    /**
     * One more decode-initialized text; the digits and underscores in the name are just part of
     * the identifier.
     */
    public static String IF_JAVA_VER_1_4_PUT_JRE_BIN_ON_SYS_PATH = decode("");
    public static String IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED = decode("");
    public static String IOXID_RESOLVER_NO_DUAL_STRING_ARRAY = decode("");
    public static String IREM_UNKNOWN_IID_NOT_SUPPORTED = decode("");
    public static String IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID = decode("");
    public static String IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID = decode("");
    public static String ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED = decode("");
    public static String ITYPE_INFO_METHOD_NOT_IMPLEMENTED = decode("");
    public static String INCOMPATIBLE_VERSIONS_FOR_DISPATCH = decode("");
    public static String INITIALIZE_FAILED = decode("");
    public static String INITIALIZING_AUTH_EXCEPTION = decode("");
    public static String INSTANCIATE_CLASS_IN_UNREGISTERED_JVM = decode("");
    public static String INTERFACE_DESC_EXCEPTION = decode("");
    public static String INTERFACE_DESC_ERROR_RESOLVING_TARGET_CLASS = decode("");
    public static String INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS = decode("");
    public static String INTERFACE_DESC_INTERNAL_ERROR = decode("");
    public static String INTERFACE_IS_NULL = decode("");
    public static String INTERFACE_NOT_SUPPORTED = decode("");
    public static String INTERNAL_ERROR_ON = decode("");
    public static String INTERNAL_VERSION = decode("");
    public static String INVALID_LICENSE = decode("");
    public static String INVALID_NAME = decode("");
    public static String INVALID_RESPONSE_TO_NEGOTIATE_REQUEST = decode("");
    public static String INVALID_USE_OF_NULL_AUTH = decode("");
    public static String INVOKE = decode("");
    public static String INVOKING_METHOD_ON_OBJECT_OF_TYPE = decode("");
    public static String IO_EXCEPTION_READING_FROM_SOCKET = decode("");
    /**
     * Short names like IS and INVOKE are ordinary fields set through decode like the rest of this
     * run. Nothing in this class gives them any special handling.
     */
    public static String IS = decode("");
    public static String JAVA_CLASS_NOT_SPECIFIED = decode("");
    public static String KEY_CANNOT_BE_SPECIFIED = decode("");
    public static String LICENSE = decode("");
    public static String LOG_IMMEDIATELY_INVALID_LOG_LEVEL = decode("");
    public static String MARSHALLER_CANNOT_GET_FIELD = decode("");
    public static String MARSHALLER_CANNOT_SET_FIELD = decode("");
    public static String MARSHALLER_CANNOT_SET_VALUE = decode("");
    public static String METHOD_CANNOT_USE_IN_DCOM_MODE = decode("");
    public static String MISMATCH_GETTING_VT = decode("");
    public static String MISMATCH_GETTING_VT_VARIANT = decode("");
    public static String MULTI_DIMENSIONAL_ARRAYS_NOT_SUPPORTED = decode("");
    public static String NATIVE_OBJECT_REF_VIA_IID = decode("");
    public static String NBT_SESSION_REQUEST_FAILED = decode("");
    public static String NEGOTIATE_REQUEST_FAILED = decode("");
    public static String NO_AUTHENTICATION = decode("");
    public static String NON_DISPATCH_METHOD_INVOKED = decode("");
    public static String NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER = decode("");
    public static String NO_PPCP_IN_RESPONSE = decode("");
    public static String NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS = decode("");
    public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT = decode("");
    public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT = decode("");
    public static String NO_QI_RESULT = decode("");
    public static String NO_QI_RESULTS_IN_RESPONSE = decode("");
    public static String NO_SUCH_METHOD = decode("");
    public static String NO_SUCH_PROPERTY = decode("");
    public static String NOT_ENOUGH_DATA_IN_PDU = decode("");
    public static String OBJECT_EXPORTER_IPID_IS = decode("");
    public static String OBJECT_IS_NOT_REMOTE_OBJECT = decode("");
    public static String OBJECT_NOT_FOUND = decode("");
    public static String OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT = decode("");
    public static String OBJ_REF_MEOW_NOT_FOUND = decode("");
    public static String OBJREF_SIG_NOT_FOUND = decode("");
    public static String PARAMETER_IS_NULL = decode("");
    public static String PARAMETER_MUST_BE_ONE_ELEMENT_ARRAY = decode("");
    public static String PARAMETER_MUST_BE_SINGLE_ELEMENT_ARRAY = decode("");
    public static String PARAMETER_NOT_A_NUMBER = decode("");
    public static String PARAMETER_SHOULD_NOT_BE_NULL = decode("");
    public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED = decode("");
    public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED_WITH_VT = decode("");
    public static String PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER = decode("");




  /**
   * From here back to decryptString. Because this run sits above the translator field in the text,
   * all these fields are already set when translator is initialized and when the static block
   * runs.
   */
  public static String PDU_HEADER_LARGER_THAN_BODY = decryptString("");
  public static String PING_CHECKER_HAS_DIED = decryptString("");
  public static String PRODUCT_NAME = decryptString("");
  public static String PRODUCT_VERSION_IS = decryptString("");
  public static String PROXY_NOT_FOUND_OR_NOT_CREATED = decryptString("");
  public static String RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID = decryptString("");
  public static String RECEIVED_A_REQUEST_WITH_NO_IPID = decryptString("");
  public static String RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD = decryptString("");
  public static String RECEIVED_ON = decryptString("");
  public static String REDUCED_LOGGING = decryptString("");
  public static String RELEASER_GOT_EXCEPTION = decryptString("");
  public static String REM_OBJECT_EXPORTER_TO_STRING = decryptString("");
  public static String REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER = decryptString("");
  public static String REM_OXID_RESOLVER_TO_STRING = decryptString("");
  public static String REQUEST_HANDLER_THREAD_CREATED_FOR_CID = decryptString("");
  public static String REQUEST_RECEIVED_FOR_UNKNOWN_OXID = decryptString("");
  public static String REQUEST_RECEIVED_ON_UNKNOWN_SET = decryptString("");
  public static String REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT = decryptString("");
  public static String RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID = decryptString("");
  public static String RESPONSE_LENGTH_WAS_NOT_ONE = decryptString("");
  public static String RESPONSE_STATUS_NOT_OK = decryptString("");
  public static String RPC_BIND_ERROR = decryptString("");
  public static String RPC_BIND_PROTOCOL_ERROR = decryptString("");
  public static String RPC_CONNECTION_HANDLER_SEND_FAILED = decryptString("");
  public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED = decryptString("");
  public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED = decryptString("");
  public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED = decryptString("");
  public static String RPC_EXPECTED_BIND_BUT_GOT = decryptString("");
  public static String RPC_FAULT_RECEIVED = decryptString("");
  public static String RPC_PROTOCOL_ERROR = decryptString("");
  /**
   * Spelled and named as it stands. Like every field here, its value can be replaced later by
   * assignment.
   */
  public static String SANITY_CHECK_ON_AUTH_TYPE_FAILED = decryptString("");
  public static String SECURITY_EXCEPTION_OPENING_SOCKET = decryptString("");
  public static String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = decryptString("");
  public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = decryptString("");
  public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = decryptString("");
  public static String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE = decryptString("");
  public static String STRUCTURE_NULL_ON_SECOND_PASS = decryptString("");
  public static String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS = decryptString("");
  public static String TERMINATING_WITH_EXCEPTION = decryptString("");
  public static String THREW_NULL_POINTER_EXCEPTION = decryptString("");
  public static String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = decryptString("");
  public static String TKIND_NOT_SUPPORTED = decryptString("");
  public static String TOO_MANY_DIMENSIONS = decryptString("");
  public static String TOO_MANY_SECURITY_BINDINGS = decryptString("");
  public static String TOO_MANY_STRING_BINDINGS = decryptString("");
  public static String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = decryptString("");
  public static String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = decryptString("");
  public static String UNABLE_TO_CREATE_LOG_FILE = decryptString("");
  public static String UNABLE_TO_ESTABLISH_PURE_AUTH = decryptString("");
  public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION = decryptString("");
  public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = decryptString("");
  public static String UNABLE_TO_RECEIVE_CALLS = decryptString("");
  public static String UNADVISE_ON_AND_GAVE_ERROR = decryptString("");
  public static String UNCLAIMED_POINTER_IDS = decryptString("");
  public static String UNEXPECTED = decryptString("");
  public static String UNEXPECTED_ERROR_AT_STAGE = decryptString("");
  public static String UNEXPECTED_ERROR_INVOKING = decryptString("");
  public static String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = decryptString("");
  public static String UNEXPECTED_INVOKING = decryptString("");
  public static String UNEXPECTED_MESSAGE_TYPE_IN_SPDU = decryptString("");
  public static String UNEXPECTED_USING = decryptString("");
  public static String UNEXPECTED_USING_AND_CHECK_IF_COMPILED = decryptString("");
  public static String UNHANDLED_ENUM_CONNECTION_POINTS_CALL = decryptString("");
  public static String UNIMPLEMENTED = decryptString("");
  public static String UNIMPLEMENTED_INVOCATION = decryptString("");
  public static String UNKNOWN_ALIGNMENT_FOR = decryptString("");
  public static String UNKNOWN_COM_INTERFACE = decryptString("");
  public static String UNKNOWN_STRUCT_CLASS = decryptString("");
  public static String UNKNOWN_STRUCT_UUID = decryptString("");
  public static String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED = decryptString("");
  public static String UNREFERENCED_NOTIFIER_GOT_EXCEPTION = decryptString("");
  public static String VARIANT_NOT_SUPPORTED = decryptString("");
  public static String VARIANT_NOT_SUPPORTED_FOR_PARAMETER = decryptString("");
  public static String WRAPPER_AROUND = decryptString("");
  /**
   * Last plain message field. The translator field that follows starts the setup step, and from
   * this point on the order of declarations in the text affects behaviour.
   */
  public static String EXECUTOR_UNEXPECTED_ERROR = decryptString("");
  // Private field for the translate
  private static Translate translator = (Translate) Manager.get(
      ErrorMessages.decoderClass == null ? (ErrorMessages.decoderClass = Translate.class) : ErrorMessages.decoderClass,
      ErrorMessages.translateImplClass == null ? (ErrorMessages.translateImplClass = loadClass(decryptString(""))) : ErrorMessages.translateImplClass);
  /**
   * Has no initializer. The translator initializer above assigns it when it is null. An
   * initializer here would run after that, because it comes later in the text, and would overwrite
   * the stored class. If loadClass could not find the named class, this stays null and Manager.get
   * receives null as its second argument.
   */
  static Class translateImplClass;

  /**
   * Formats a one-placeholder pattern: with key "Port {0} refused" and arg "host1" the result is
   * "Port host1 refused". The key is a MessageFormat pattern, not a lookup name, so single quotes
   * act as escapes; "can't {0}" loses its quote and prints {0} literally.
   */
  public static String translate(String key, Object arg) {
    //Create the formatter
    try {
      // Any exception from formatting with the real argument, such as a {0,number} element given a
      // non-number, sends control to the catch below. IllegalArgumentException for a malformed
      // pattern is caught here as well.
      return MessageFormat.format(key, new Object[]{arg});
    } catch (Exception e) {
      // Retries with an empty string in place of the argument so a caller still gets text back. If
      // the pattern itself is malformed, this second call throws too, and that exception reaches
      // the caller.
      return MessageFormat.format(key, new Object[]{""});
    }
  }

  /**
   * Boxes the boolean so MessageFormat prints it as true or false. For example, "Native mode: {0}"
   * with false gives "Native mode: false". Unlike the Object overload, it does not catch
   * exceptions.
   */
  public static String translate(String key, boolean arg) {
    //Create the formatter
    return MessageFormat.format(key, new Object[]{new Boolean(arg)});
  }

  /**
   * The int is boxed into an Integer, which MessageFormat formats with the default locale's number
   * format. In an English locale, 12345 in "Code {0}" gives "Code 12,345". Use {0,number,#} in the
   * pattern to print digits without grouping.
   */
  public static String translate(String key, int arg) {
    //Create the formatter
    return MessageFormat.format(key, new Object[]{new Integer(arg)});
  }

  /**
   * Two ints fill {0} and {1} in that order, each formatted as a locale number. For example, "{0}
   * of {1}" with 3 and 1500 gives "3 of 1,500" in an English locale.
   */
  public static String translate(String key, int arg1, int arg2) {
    //Create the formatter
    return MessageFormat.format(key, new Object[]{new Integer(arg1), new Integer(arg2)});
  }

  /**
   * Passes both objects through MessageFormat's varargs form, so arg1 fills {0} and arg2 fills
   * {1}. A null argument is printed as the text null. Exceptions are not caught here.
   */
  public static String translate(String key, Object arg1, Object arg2) {
    //Create the formatter
    return MessageFormat.format(key, arg1, arg2);
  }

  /**
   * args[i] fills {i}. A placeholder whose index is past the end of args stays in the output as
   * written: "{0} and {1}" with {"x"} gives "x and {1}". A null args array leaves every
   * placeholder in place. Extra array entries are ignored.
   */
  public static String translate(String key, Object[] args) {
    //Create the formatter
    return MessageFormat.format(key, args);
  }
  static {
    // checking to see if there is a user supplied implementation
    if (translator != null) {
      // The Translate object came from Manager and could be anything, so reflection errors and
      // exceptions from textOf are all caught below. They are rethrown as one RuntimeException,
      // and the class never finishes initializing.
      try {
        Class tmp = (decoderClass == null ? (decoderClass = ErrorMessages.class) : decoderClass);

        //retreiving all the field names using reflection
        Field[] fields = tmp.getDeclaredFields();
        // Walks getDeclaredFields, which lists every field declared by the class whatever its
        // modifiers, but none inherited. The JVM does not promise any order for that list, so the
        // code must not depend on the order in which fields are visited.
        for (int j = 0; j  < fields.length; j++) {
          //Getting the name of the field.
          String name = fields[j].getName();
          // Passing null as the target reads a static field. For an instance field, get(null)
          // throws NullPointerException, and a field that reflection cannot access throws
          // IllegalAccessException. Either one lands in the catch and ends initialization.
          Object val = fields[j].get(null);

          // only get default implementation if the field is a string 
          if (val instanceof String) {
            // A field holding null fails the instanceof test above, as do non-String values such
            // as Class or Translate references, so only fields that already hold a String are
            // offered for replacement.
            String defaultValue = (String) val;
            // The current value goes to textOf as the default alongside the field's name, and
            // whatever textOf returns is stored, including null. A later reader of that field
            // would then see null instead of the earlier text.
            fields[j].set(null, translator.textOf(name, defaultValue));
          }
        }
      } catch (Exception e) {
        // Thrown from a static initializer, this reaches the first code that uses the class
        // wrapped in ExceptionInInitializerError. After that, the class stays unusable and later
        // uses get NoClassDefFoundError. The message uses INTERNAL_ERROR_TRANSLATING, which is
        // already set at this point.
        throw new RuntimeException(INTERNAL_ERROR_TRANSLATING + e);
      }
    }
  }
  /**
   * Turns a missing class into null so the translator initializer can go on. Class.forName also
   * initializes the class it loads, so failures such as ExceptionInInitializerError or
   * LinkageError are not caught and propagate.
   */
  static Class loadClass(String name) {
    // Uses the one-argument forName, which resolves the name through the class loader that loaded
    // ErrorMessages.
    try { return Class.forName(name); }
    catch (ClassNotFoundException e) { return null; }
  }

  /**
   * XORs each character with a value chosen by its position modulo 5 and returns a new string of
   * the same length. Because XOR undoes itself, running the result back through this method
   * returns the original text. The values used are small, so only the low byte of each 16-bit char
   * changes.
   */
  private static String decryptString(String src) {
    // toCharArray returns a fresh copy, so the loop edits that copy and leaves src alone. A null
    // src throws NullPointerException here.
    char[] chars = src.toCharArray();
    final int len = chars.length;
    for (int i = 0; i < len; i++) {
      // Selects the branch for index i. Index 0 takes case 0, index 3 takes case 3, and index 7
      // takes case 2 because 7 % 5 = 2. Indexes 4, 9 and 14 fall to default.
      final int pos = i % 5;
      char xC = chars[i];
      // Each case ends with break, so exactly one XOR applies to a character. Removing a break
      // would fall into the next case and apply a second XOR to that character.
      switch (pos) {
        case 0: {
          //Corresponding byte is 0x47
          xC ^= 71;
          break;
        }
        case 1: {
          //Corresponding byte is 0x5A
          xC ^= 90;
          break;
        }
        case 2: {
          //Corresponding byte is 0x3B
          xC ^= 59;
          break;
        }
        case 3: {
          //Corresponding byte is 0x1B
          xC ^= 27;
          break;
        }
        // The loop index is never negative, so i % 5 lies between 0 and 4. Only remainder 4
        // reaches this branch.
        default: {
          //Corresponding byte is 0x15
          xC ^= 21;
        }
      }
      // Writes the changed character back into the copied array. Without this line the XOR would
      // affect only the local variable xC.
      chars[i] = xC;
    }
    // Builds a new String from the edited array, so later changes to the array could not alter the
    // returned value.
    return new String(chars);
  }

  /**
   * Returns its argument as is, with no change to any character. The fields initialized through it
   * therefore hold their literals verbatim, and a null argument comes back as null.
   */
  private static String decode(String s) {
    return s;
  }
}
