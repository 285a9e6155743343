package com.cyrodex.dialer

// Blocking setup work runs on Dispatchers.IO.
fun beginProvisioningBlock(activity: AccountActivity): String =
  activity.receiver.begin()
