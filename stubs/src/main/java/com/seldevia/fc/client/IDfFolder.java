// Stand-in for the content repository client (com.seldevia.fc): a folder.
package com.seldevia.fc.client;

public interface IDfFolder extends IDfSysObject
{
}
