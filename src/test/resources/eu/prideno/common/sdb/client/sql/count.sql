SELECT count(*) AS n FROM item WHERE qty = ?
