// Stand-in for the content repository client (com.seldevia.fc): a folder or cabinet.
package com.seldevia.fc.client;

public class DfFolder extends DfSysObject implements IDfFolder
{
}
