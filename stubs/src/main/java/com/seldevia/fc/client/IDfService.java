// Stand-in for the content repository client (com.seldevia.fc): a service created by the client.
package com.seldevia.fc.client;

public interface IDfService
{
}
