<?xml version="1.0" encoding="UTF-8"?>
<!-- Trade list export: turns the TRADES document of ProcessXmlTradeListDAO into delimited text,
     a header line and then one line per TRADE. The delimiter comes in as a parameter. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:param name="delimiter" select="','"/>
  <xsl:template match="/TRADES">
    <xsl:value-of select="concat('id', $delimiter, 'type', $delimiter, 'quantity', $delimiter, 'price', $delimiter, 'lot-id')"/>
    <xsl:text>&#10;</xsl:text>
    <xsl:for-each select="TRADE">
      <xsl:value-of select="concat(@id, $delimiter, @type, $delimiter, @quantity, $delimiter, @price, $delimiter, @lot-id)"/>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
