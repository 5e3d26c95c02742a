<?xml version="1.0" encoding="UTF-8"?>
<!--
	Renders the form DOM, as the engine annotated it (chiba:*), to an HTML form. Each field and
	button is named by chiba:name, so a posted form carries the names the processor resolves;
	repeat indexes post as the selector prefix followed by the repeat id.
-->
<xsl:stylesheet version="1.0"
	xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xforms="http://www.w3.org/2002/xforms"
	xmlns:chiba="http://chiba.sourceforge.net/xforms"
	xmlns:dmxfm="http://www.seldevia.com/schemas/xforms"
	xmlns:date="http://xml.apache.org/xalan/java/com.seldevia.xforms.engine.xslt.DateTimeRenderer"
	xmlns:number="http://xml.apache.org/xalan/java/com.seldevia.xforms.engine.xslt.NumberFormatterRenderer"
	xmlns:group="http://xml.apache.org/xalan/java/com.seldevia.xforms.engine.xslt.RadioCheckboxGroupRenderHelper"
	exclude-result-prefixes="xforms chiba dmxfm date number group">

	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:param name="global-read-only" select="'false'"/>
	<xsl:param name="selector-prefix" select="'s_'"/>
	<xsl:param name="locale" select="'en'"/>

	<xsl:variable name="body" select="/*/*[local-name() = 'body']"/>

	<xsl:template match="/">
		<html>
			<head>
				<title><xsl:value-of select="/*/*[local-name() = 'head']/*[local-name() = 'title']"/></title>
			</head>
			<body class="xforms">
				<form method="post">
					<xsl:apply-templates select="$body/status"/>
					<xsl:apply-templates select="$body/node()[not(self::status)]"/>
				</form>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="status">
		<xsl:if test="message">
			<div class="status">
				<xsl:for-each select="message">
					<div class="error"><xsl:value-of select="." disable-output-escaping="yes"/></div>
				</xsl:for-each>
			</div>
		</xsl:if>
	</xsl:template>

	<!-- host markup is copied; XForms and product elements without a template show nothing -->
	<xsl:template match="*">
		<xsl:element name="{local-name()}">
			<xsl:copy-of select="@*[namespace-uri() = '']"/>
			<xsl:apply-templates/>
		</xsl:element>
	</xsl:template>

	<xsl:template match="xforms:* | dmxfm:*"/>

	<xsl:template match="xforms:*[@chiba:enabled = 'false' or @dmxfm:computed-hidden = 'true'] | dmxfm:table[@chiba:enabled = 'false' or @dmxfm:computed-hidden = 'true']" priority="2"/>

	<xsl:template match="xforms:group">
		<fieldset id="{@id}">
			<xsl:if test="xforms:label">
				<legend><xsl:value-of select="xforms:label"/></legend>
			</xsl:if>
			<xsl:apply-templates/>
		</fieldset>
	</xsl:template>

	<xsl:template match="xforms:switch">
		<xsl:apply-templates select="xforms:case[@chiba:selected = 'true']"/>
	</xsl:template>

	<xsl:template match="xforms:case">
		<div id="{@id}"><xsl:apply-templates/></div>
	</xsl:template>

	<xsl:template match="xforms:repeat">
		<div class="repeat" id="{@id}">
			<xsl:for-each select="xforms:group">
				<div class="repeat-item">
					<input type="radio" name="{$selector-prefix}{../@id}" value="{position()}">
						<xsl:if test="position() = ../@chiba:index">
							<xsl:attribute name="checked">checked</xsl:attribute>
						</xsl:if>
					</input>
					<xsl:apply-templates/>
				</div>
			</xsl:for-each>
		</div>
	</xsl:template>

	<!-- read-only table: a row per item of the adaptor's data, selected by the value of its key column -->
	<xsl:template match="dmxfm:table">
		<xsl:variable name="table" select="."/>
		<xsl:variable name="source" select="xforms:extension/dmxfm:adaptor/dmxfm:datasource"/>
		<xsl:variable name="key" select="dmxfm:column[@xforms:selected = 'true'] | dmxfm:column[1][not(../dmxfm:column[@xforms:selected = 'true'])]"/>
		<xsl:variable name="columns" select="dmxfm:column[not(dmxfm:visible = 'false')]"/>
		<table id="{@id}">
			<tr>
				<th/>
				<xsl:for-each select="$columns"><th><xsl:value-of select="dmxfm:label"/></th></xsl:for-each>
			</tr>
			<xsl:for-each select="//xforms:model[(@id | @xforms:id) = $key/@xforms:model]/xforms:instance[(@id | @xforms:id) = $source/@instanceId]/*/*">
				<xsl:variable name="row" select="."/>
				<xsl:variable name="value" select="*[local-name() = substring-after(substring-after(substring-after($key/@xforms:ref, '/'), '/'), '/')]"/>
				<tr>
					<td>
						<input type="radio" name="{$table/@chiba:name}" value="{$value}">
							<xsl:if test="$table/dmxfm:multiple = 'true'"><xsl:attribute name="type">checkbox</xsl:attribute></xsl:if>
							<xsl:if test="contains(concat('||', $table/@chiba:value, '||'), concat('||', $value, '||'))">
								<xsl:attribute name="checked">checked</xsl:attribute>
							</xsl:if>
							<xsl:if test="$global-read-only = 'true' or $table/@chiba:readonly = 'true' or $table/@dmxfm:computed-readonly = 'true'">
								<xsl:attribute name="disabled">disabled</xsl:attribute>
							</xsl:if>
						</input>
					</td>
					<xsl:for-each select="$columns">
						<td><xsl:value-of select="$row/*[local-name() = substring-after(substring-after(substring-after(current()/@xforms:ref, '/'), '/'), '/')]"/></td>
					</xsl:for-each>
				</tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<xsl:template match="xforms:trigger">
		<input type="submit" name="{@chiba:name}" value="{normalize-space(xforms:label)}">
			<xsl:if test="@chiba:readonly = 'true'">
				<xsl:attribute name="disabled">disabled</xsl:attribute>
			</xsl:if>
		</input>
	</xsl:template>

	<xsl:template match="xforms:output">
		<div class="control">
			<xsl:call-template name="label"/>
			<span class="value"><xsl:call-template name="display-value"/></span>
		</div>
	</xsl:template>

	<xsl:template match="xforms:input | xforms:secret | xforms:textarea | xforms:select | xforms:select1">
		<div class="control">
			<xsl:call-template name="label"/>
			<xsl:choose>
				<xsl:when test="$global-read-only = 'true' or @chiba:readonly = 'true' or @dmxfm:computed-readonly = 'true'">
					<span class="value"><xsl:call-template name="display-value"/></span>
				</xsl:when>
				<xsl:when test="self::xforms:textarea">
					<textarea name="{@chiba:name}"><xsl:value-of select="@chiba:value"/></textarea>
				</xsl:when>
				<xsl:when test="(self::xforms:select or self::xforms:select1) and (@appearance | @xforms:appearance) = 'full'">
					<xsl:call-template name="button-group"/>
				</xsl:when>
				<xsl:when test="self::xforms:select or self::xforms:select1">
					<select name="{@chiba:name}">
						<xsl:choose>
							<xsl:when test="self::xforms:select and not((@appearance | @xforms:appearance) = 'minimal')">
								<xsl:attribute name="multiple">multiple</xsl:attribute>
							</xsl:when>
							<xsl:otherwise>
								<option value=""/>
							</xsl:otherwise>
						</xsl:choose>
						<xsl:for-each select=".//xforms:item">
							<option value="{normalize-space(xforms:value)}">
								<xsl:if test="@chiba:selected = 'true'">
									<xsl:attribute name="selected">selected</xsl:attribute>
								</xsl:if>
								<xsl:value-of select="normalize-space(xforms:label)"/>
							</option>
						</xsl:for-each>
					</select>
				</xsl:when>
				<xsl:otherwise>
					<input name="{@chiba:name}" value="{@chiba:value}" type="text">
						<xsl:if test="self::xforms:secret">
							<xsl:attribute name="type">password</xsl:attribute>
						</xsl:if>
					</input>
				</xsl:otherwise>
			</xsl:choose>
			<xsl:if test="@chiba:valid = 'false'">
				<span class="alert">
					<xsl:choose>
						<xsl:when test="xforms:alert"><xsl:value-of select="xforms:alert"/></xsl:when>
						<xsl:otherwise>invalid</xsl:otherwise>
					</xsl:choose>
				</span>
			</xsl:if>
		</div>
	</xsl:template>

	<!-- radio buttons (select1) or check boxes (select), laid out in the helper's column count -->
	<xsl:template name="button-group">
		<xsl:variable name="name" select="@chiba:name"/>
		<xsl:variable name="type">
			<xsl:choose>
				<xsl:when test="self::xforms:select">checkbox</xsl:when>
				<xsl:otherwise>radio</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:variable name="constraints">
			<xsl:choose>
				<xsl:when test="self::xforms:select"><xsl:value-of select="group:getCheckboxGroupConstraints('')"/></xsl:when>
				<xsl:otherwise><xsl:value-of select="group:getRadioGroupConstraints('')"/></xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:variable name="items" select=".//xforms:item"/>
		<xsl:variable name="columns" select="group:getColumnsCount(string($constraints), count($items), false())"/>
		<xsl:for-each select="$items">
			<label>
				<input type="{$type}" name="{$name}" value="{normalize-space(xforms:value)}">
					<xsl:if test="@chiba:selected = 'true'">
						<xsl:attribute name="checked">checked</xsl:attribute>
					</xsl:if>
				</input>
				<xsl:value-of select="normalize-space(xforms:label)"/>
			</label>
			<xsl:if test="$columns &gt; 0 and position() mod $columns = 0">
				<br/>
			</xsl:if>
		</xsl:for-each>
	</xsl:template>

	<xsl:template name="label">
		<xsl:if test="xforms:label">
			<label><xsl:value-of select="normalize-space(xforms:label)"/></label>
			<xsl:if test="@chiba:required = 'true'">*</xsl:if>
		</xsl:if>
	</xsl:template>

	<!-- a value as shown read-only: dates and numbers through the engine's helpers, selections by their labels -->
	<xsl:template name="display-value">
		<xsl:variable name="value" select="string(@chiba:value)"/>
		<xsl:choose>
			<xsl:when test="@chiba:type = 'date'">
				<xsl:value-of select="date:getReadonlyDatesAsString($value, $locale)"/>
			</xsl:when>
			<xsl:when test="@chiba:type = 'dateTime'">
				<xsl:value-of select="date:getReadonlyDatetimesAsString($value, $locale)"/>
			</xsl:when>
			<xsl:when test="number:isNumberControl(string(@chiba:type))">
				<xsl:value-of select="number:formatValue($value, string(@chiba:type), string(@dmxfm:prefix), string(@dmxfm:thousand-separator), string(@dmxfm:decimal-separator), string(@dmxfm:suffix), string(@dmxfm:precision))"/>
			</xsl:when>
			<xsl:when test=".//xforms:item">
				<xsl:for-each select=".//xforms:item[@chiba:selected = 'true']">
					<xsl:if test="position() &gt; 1">, </xsl:if>
					<xsl:value-of select="normalize-space(xforms:label)"/>
				</xsl:for-each>
			</xsl:when>
			<xsl:otherwise>
				<xsl:value-of select="$value"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
