package info.velnonor.eink.client.event
