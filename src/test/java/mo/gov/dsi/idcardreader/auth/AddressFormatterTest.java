/*
 * Pins down how AddressFormatter joins address parts. formatAddress runs the Chinese parts
 * together with no spaces, puts 號 after the number and 樓 after a floor, and wraps the last part in
 * brackets. formatAddressLine writes one upper-case Portuguese line: street, NO. and the number,
 * building, floor and unit joined by a dash, then district and region after commas.
 */
package mo.gov.dsi.idcardreader.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AddressFormatterTest {

    @Test
    public void buildsChineseAndPortugueseForms() {
        assertEquals("澳門大堂區新馬路10號大豐大廈3樓(後座)", AddressFormatter.formatAddress(
                "澳門", "大堂區", "新馬路", "10", "大豐大廈", "3", "", "後座"));
        assertEquals("AVENIDA DE ALMEIDA RIBEIRO NO.10 EDIFÍCIO TAI FUNG 3-A, SÉ, MACAU",
                AddressFormatter.formatAddressLine("Macau", "Sé", "Avenida de Almeida Ribeiro", "10",
                        "Edifício Tai Fung", "3", "A", ""));
    }

    @Test
    public void floorWordOnlyWithoutUnitAndLeadingDashDropped() {
        // With a unit present the floor takes no 樓 and becomes 3-A; with no floor the dash is
        // dropped, leaving just A.
        assertEquals("大堂區新馬路3-A", AddressFormatter.formatAddress("", "大堂區", "新馬路", "", "", "3", "A", ""));
        assertEquals("大堂區A", AddressFormatter.formatAddress(null, "大堂區", "", "", "", "", "A", null));
        // A blank " " number is skipped like an empty one, and a floor that already ends in 樓 does
        // not get a second one.
        assertEquals("大堂區5樓", AddressFormatter.formatAddress("", "大堂區", "", " ", "", "5樓", "", ""));
        // Without a unit the Portuguese floor gets ANDAR, unless it already carries the word; the
        // bracket part is appended as it is given.
        assertEquals("RUA 2 ANDAR, SÉ", AddressFormatter.formatAddressLine("", "Sé", "Rua", "", "", "2", "", ""));
        assertEquals("RUA 2 ANDAR (B), SÉ",
                AddressFormatter.formatAddressLine(null, "Sé", "Rua", null, null, "2 ANDAR", null, "(B)"));
    }
}
