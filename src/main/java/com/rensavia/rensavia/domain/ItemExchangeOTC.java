package com.rensavia.rensavia.domain;

// 櫃買成交股數、成交金額、成交筆數格式：“千,百”
// 例如：41045,3822 代表 成交股數&成交筆數：41千零45股，3千8百22筆
// 若是成交金額：只是額外再乘以 1000
public class ItemExchangeOTC extends ItemExchange {
}
