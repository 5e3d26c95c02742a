// Stand-in for the repository's forms service (com.seldevia.services.xforms): the print form service, with no calls of its own.
package com.seldevia.services.xforms;

import com.seldevia.fc.client.DfService;

public class PrintFormService extends DfService implements IPrintFormService
{
}
