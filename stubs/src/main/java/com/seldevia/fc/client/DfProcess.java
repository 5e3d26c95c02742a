// Stand-in for the content repository client (com.seldevia.fc): a workflow process definition; its activities are the parallel repeating attributes r_act_def_id and r_act_name.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

public class DfProcess extends DfSysObject implements IDfProcess
{
	public int getActivityCount()
	{
		return getValueCount("r_act_def_id");
	}

	public IDfId getActivityDefId(int index)
	{
		return new DfId(getRepeatingString("r_act_def_id", index));
	}

	public String getActivityName(int index)
	{
		return getRepeatingString("r_act_name", index);
	}
}
