// Stand-in for the repository's forms service (com.seldevia.services.xforms): the print form service, handed to hosts.
package com.seldevia.services.xforms;

import com.seldevia.fc.client.IDfService;

public interface IPrintFormService extends IDfService
{
}
