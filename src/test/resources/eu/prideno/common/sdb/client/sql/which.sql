SELECT 'client' AS pkg
