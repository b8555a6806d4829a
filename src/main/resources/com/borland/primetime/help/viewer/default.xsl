<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns an XML help page into HTML: the first title element becomes the page title and heading,
  every other element a block named by a class after the element, so a style sheet can dress it.
  Text is kept; attributes are left out.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" omit-xml-declaration="yes" indent="no"/>

  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="(//title)[1]"/></title>
      </head>
      <body>
        <xsl:apply-templates/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="title">
    <h1><xsl:apply-templates/></h1>
  </xsl:template>

  <xsl:template match="*">
    <div class="{local-name()}"><xsl:apply-templates/></div>
  </xsl:template>
</xsl:stylesheet>
