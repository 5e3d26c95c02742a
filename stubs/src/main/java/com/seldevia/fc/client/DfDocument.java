// Stand-in for the content repository client (com.seldevia.fc): a document.
package com.seldevia.fc.client;

public class DfDocument extends DfSysObject
{
}
