SELECT 'sdb' AS pkg
