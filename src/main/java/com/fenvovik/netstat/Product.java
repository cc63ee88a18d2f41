package com.fenvovik.netstat;

/**
 * State of a purchase as the store answers it.
 */
enum Product {
	PURCHASED, CANCELED
}
