/*
 * Empty API interface; TradeRepositoryImpl obtains one in setupRepo.
 */
package com.garvatix.ifx.activity.knockout.data

interface TradeApi
